// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// The user the FirebaseAuth stand-in signs in; the app only checks that there is one.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
