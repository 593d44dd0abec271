// Stand-in for Firebase (com.google.firebase), which no registry here serves. Not Google's code.
// Choice made for this stand-in: no sign-in succeeds. Nobody is signed in, and creating or
// signing in an account completes as a failed Task (listeners run on the main looper). The app's
// own flow (FirebaseManager) does not need a sign-in: on failure it still fetches remote config.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new Exception("No Firebase Auth service: account not created"));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new Exception("No Firebase Auth service: sign-in failed"));
    }
}
