// Stand-in for Firebase Auth (com.google.firebase), which no registry here serves. Not Google's
// code, and no sign-in service is rebuilt: only the members the app calls. Accounts live in this
// process. Creating an account with a new email succeeds and makes it the current user; signing
// in succeeds with an email and password created here, and fails otherwise. Each Task completes
// at once (listeners run on the main looper).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use"));
        }
        passwords.put(email, password);
        return signedIn();
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (password == null || !password.equals(passwords.get(email))) {
            return Tasks.forException(new Exception("Wrong email or password"));
        }
        return signedIn();
    }

    private Task<AuthResult> signedIn() {
        currentUser = new FirebaseUser() {
        };
        return Tasks.forResult(new AuthResult() {
        });
    }
}
