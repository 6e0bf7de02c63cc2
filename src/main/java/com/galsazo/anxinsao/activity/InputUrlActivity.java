package com.galsazo.anxinsao.activity;

import com.galsazo.anxinsao.base.BaseActivity;

/**
 * input url activity
 */
public class InputUrlActivity extends BaseActivity {
}
