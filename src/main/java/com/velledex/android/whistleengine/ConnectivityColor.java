package com.velledex.android.whistleengine;

// network quality during a call: GREEN on wifi, YELLOW on another network, RED with none
public enum ConnectivityColor { GREEN, YELLOW, RED }
