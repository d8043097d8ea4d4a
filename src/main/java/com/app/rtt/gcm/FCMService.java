package com.app.rtt.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;

/** The app's Firebase messaging service. */
public class FCMService extends FirebaseMessagingService {
}
