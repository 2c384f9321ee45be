package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 36x36 px (mdpi): a placeholder PNG, a red rounded square with the word "Close"; the art is missing.
 */
public class cancel_mdpi extends Resource {
    @Override
    public String getDataString() {
        // The encoded PNG as one literal, returned unchanged on every call. New art must stay
        // 36x36 px so the close button keeps its mdpi size.
        return "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAB9ElEQVR4Xu2YzUrDQBDHPfkS3ttAqH0ABT969OoTVBHBFHwBEc99jNJTT568iL2UJP2iWrDWQ4uCUPyKJtHa2qTjztSIbWKioCaHDPxhMpPd+e1sctidmnq3U56fljguxSSJHKczwR9Lx1pYE2tbHGRiJDIjRqM1h0H/I6zNGD464yuMJcZAnWIPgi3pnwQEkh0SfklGIM0h4Zc0BJoM+qoQyEshkJdCIC/9CMiyyfhvyhGomUqBfnICxtMTDFQVHiWJ4r4AtXZ3qeijKEJlcRGqS0vQyWYp5wvQy+UlFa2trNhe/gyEoPeHh9RBFPoYw1x7bw96V1cwNIyxMZWFBbg7OICBooChaTQGF+0KZE0ix+OuQGqxSH5jbQ0aGxvkYwxzhq6D2evZFoVbj3a2uQn11VXycSdcgb7bIbPbJV+KxUCenSXfeH6m3HUuB2CaoB0fE8RFOj0CZflJM/t9d6AWazfaQ6FA7UR1MhkbkFoqkX+aTEJjfZ18jFnzlOfmoLWzQ/HX21uKYTfQmoIAEs+P1f0SCHW+vQ16vU5/GbZfLZdtQNVEApSjIxiwbwGl5PNQXV4eew+3v9tuQ3NrawQ5Pw83+/sECMPh2HyuQH4qBPJSCOSlEMhLIZCXEChwB8XAHaWDddkQuOuYwF1YWRaUK7032yoMKr67KF8AAAAASUVORK5CYII=";
    }
}
