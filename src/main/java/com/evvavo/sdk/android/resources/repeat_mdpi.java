package com.evvavo.sdk.android.resources;

/**
 * The replay arrow button, 36x36 px (mdpi): a placeholder PNG, a blue rounded square with the word "Replay"; the art is missing.
 */
public class repeat_mdpi extends Resource {
    @Override
    public String getDataString() {
        // The encoded PNG as one literal, returned unchanged on every call. New art must stay
        // 36x36 px so the replay button keeps its mdpi size.
        return "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAB60lEQVR4Xu2YyUoDQRCGc/IF3M1J8AF8CMGjB4kIghdJTMCg4MGzIB4UXBFET+pVL4J4kGAmiiuSxQUVI+4YN5Ko2ZOyq8MMk5mRjmgyA07BT/dUVXd9VPdl2mDgzXRcUm522om2id6JoMDCGljLjrUFDrRSq8NIAm6FRcWSGxnEnVEThpebdqrcst6lEFRHhMVQZuZ2ZAGVhCwGMglLAyoqjEBSp6rSgVjSgVjSgVj6H0BoUl++kgHxls4A3L3GoGfuVLaIpT8HwrHGyoFp1AvBz6RsEUsFAaru5KBlzAc3L1H6bZk5gUAoTgH7F/1CLlqGdNMfiEDziDdnD3HORywFs4472LsI0e+t8yAdPVdhNpDYhpavqP85nBB88WRayG0d94HR5qLj/VtMBjSxegPv0RT1pcg9aJ86EvZB6104YwNVWJwwsnJN5whS170JT6Q7uBnGxLnYRaMte7x456RAn6QzjYMH0DTsof5Ksv7iMULn2LVa+wYbCMcqcmT7/mx7l3YD0DF9TAvyxuei4ZFdfnNk02u3kEhlhFz0zXEPdD7vesiprQj0E4kL56v6vm14+0jStQ0DB7J40YHaJg/pXVLqDupXQIWQDsSSDsSSDsQSAmnrR1F7v9Jae2zQ3HOM9h6seNPIk94XkeSlhagZ9vQAAAAASUVORK5CYII=";
    }
}
