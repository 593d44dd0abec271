// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// The result of a successful create or sign-in of the FirebaseAuth stand-in; the app reads nothing
// from it.
package com.google.firebase.auth;

public interface AuthResult {
}
