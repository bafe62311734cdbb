package com.elnorio.abcde.services.auth;

import com.elnorio.abcde.BaseActivity;

/**
 * 
 * Activity for authentication purpose
 * 
 */
public class AuthActivity extends BaseActivity {
	
}
