/*
 * Declares an empty class with no members or behaviour.
 */
package com.oblazo.android.push.services;

public class FirebaseInstanceIdService {
}
