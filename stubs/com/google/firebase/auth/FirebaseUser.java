// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// No sign-in succeeds here, so there is never a FirebaseUser.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
