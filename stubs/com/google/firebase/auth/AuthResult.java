// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// No sign-in succeeds here, so no AuthResult is ever made.
package com.google.firebase.auth;

public interface AuthResult {
}
