package com.dalmevia.callmaster.event;

/**
 * Posted when the user leaves the app through the post-call ad, so that its screen closes.
 */
public class AdCloseEvent {
}
