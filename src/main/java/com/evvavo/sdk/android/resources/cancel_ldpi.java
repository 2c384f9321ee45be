package com.evvavo.sdk.android.resources;

/**
 * The close "X" button, 27x27 px (ldpi): a placeholder PNG, a red rounded square with the word "Close"; the art is missing.
 */
public class cancel_ldpi extends Resource {
    @Override
    public String getDataString() {
        // The encoded PNG as one literal, returned unchanged on every call. New art must stay
        // 27x27 px.
        return "iVBORw0KGgoAAAANSUhEUgAAABsAAAAbCAYAAACN1PRVAAABSklEQVR4Xu2WMWvCQBTHD/phTMDB76Gbgk5+ARcR0g8gbn4FN7fO4uoWCyJpmoJth9KlZEhckoImjX29d3IpSY8M5e4oxQc/SP53vB/vMuQIoXVDyJVdq1m2YWwpCQUkgH222Bf7o+csMoyVYLNMVky4Ns1rwaJ00EPow6a8oIgNyo6CBRUcUVYOlXGRSeHvybDK2W/4IXOaTYgcB06HA8SexzJlsth14WUygXW9nmdc9mxZkIYhA58xC5dL+Myy7z2jEaRBAB9RBK/TabUMJ7ptNAoZb5Tu9+D1euC220yIWUabvs1m4HW75z0053VKkmoZm2w8Fk6Gsod+nwm57L7TAX8+hyyOc9njYAC2aRb6CmV3rVb+zd53u4KMHSMVIvwYsfAYg8WCvT8Nh5D4fj5dpUwlF5kU/rdM659a3x1E6+1K671R5434C8W7J5a7mBSbAAAAAElFTkSuQmCC";
    }
}
