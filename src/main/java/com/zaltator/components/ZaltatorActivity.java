package com.zaltator.components;

import android.app.Activity;

/**
 * The Zaltator screen: a page of the downloaded web package.
 */
public class ZaltatorActivity extends Activity {
}
