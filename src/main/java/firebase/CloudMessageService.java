/*
 * Empty subclass of the Firebase messaging service; it adds no behaviour of its own.
 */
package firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CloudMessageService extends FirebaseMessagingService {
    public CloudMessageService() {

    }
}
