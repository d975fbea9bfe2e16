package com.fb.antiloss.ui;

/**
 * The location tab when Google is chosen and Play services are there.
 */
public class MapGoogleFragment extends LocationFragment {
}
