// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served): the type that
// onMessageReceived takes.
package com.google.firebase.messaging;

/**
 * Empty: carries no data and has no accessors.
 */
public final class RemoteMessage {
}
