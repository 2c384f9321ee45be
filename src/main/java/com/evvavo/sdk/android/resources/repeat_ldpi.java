package com.evvavo.sdk.android.resources;

/**
 * The replay arrow button, 27x27 px (ldpi): a placeholder PNG, a blue rounded square with the word "Replay"; the art is missing.
 */
public class repeat_ldpi extends Resource {
    @Override
    public String getDataString() {
        // The encoded PNG as one literal, returned unchanged on every call. New art must stay
        // 27x27 px.
        return "iVBORw0KGgoAAAANSUhEUgAAABsAAAAbCAYAAACN1PRVAAABaklEQVR4XmNgAIHQVcxiKQdKRVMPnBVLPfATSP+nFEPNOQsyF2Q+2B4QAyi4H10xlfF+sIViaQfKsEhSHYPsYRBNOXAaXYImGGgPA5DxA0OCNvgHyDJ0QZrhUcuogoeWZSCALoYLo1gGAn/+/vu/+ewrDIW4MC7LVPOP/FcrOIoihmGZadXJ/++//oaLzdr75P/XH3/+z9zzBK4GBL7/+vu/a9MDuGUg8Bvo0A2nX/0/dP0dXN2Bq+9wWwYCc/ZBDAbhbz//gsV+/fkHV+PffeG/Z/u5/1+AjgABkDjIAqBdYBw+4RJY/B+Q7dx8BtMy+ZzDYAWbzrz6v+bkSzA/Zsrl/1vPvwZbBALBfRfBNAj8/P33/9Ijz8Fs15az/68//QKX23LuNZjedfHNf73S4/81io7+V8o9THoCAQF0MXRcs/LO/3dffv+3bTiNIk6yZZTgUcuogoe3ZXSsqenZBqFr64qu7UZ6togBRIWW0f5BLUcAAAAASUVORK5CYII=";
    }
}
