package com.belnelix.suhayl.belnelix;

import androidx.appcompat.app.AppCompatActivity;

/** The common base of the robot, store and support screens. */
public class BaseActivity extends AppCompatActivity {
}
