// Stand-in for the FCM registration token source (Google Play services' instance-ID service and
// the Firebase backend behind it), which can't be had here. It issues one token per installation,
// kept in the app's own preferences, and answers FirebaseMessaging.getInstance().getToken()
// through Firebase's FirebaseInstanceIdInternal hook; the real firebase-messaging classes stay.
// start() does what a merged app manifest and the google-services plugin do in an app: it lists
// the component registrars (messaging, installations, this source) on Firebase's
// ComponentDiscoveryService and initialises the default FirebaseApp. Compiled for tests only.
package stubs.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Shadows;

public final class TokenSource implements FirebaseInstanceIdInternal {

    private final SharedPreferences store;

    TokenSource(Context context) {
        store = context.getSharedPreferences("stubs.firebase.TokenSource", Context.MODE_PRIVATE);
    }

    /** Lets Firebase find this source as its FirebaseInstanceIdInternal component. */
    public static final class Registrar implements ComponentRegistrar {
        @Override
        public List<Component<?>> getComponents() {
            return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                    .add(Dependency.required(Context.class))
                    .factory(c -> new TokenSource(c.get(Context.class)))
                    .build());
        }
    }

    /** Initialises the default FirebaseApp of the application with this source behind it. */
    public static void start(Context context, String senderId) {
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.packageName = context.getPackageName();
        discovery.metaData = new Bundle();
        for (Class<?> registrar : new Class<?>[]{FirebaseMessagingRegistrar.class, FirebaseInstallationsRegistrar.class, Registrar.class}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar.getName(), ComponentRegistrar.class.getName());
        }
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:" + senderId + ":android:" + context.getPackageName())
                .setApiKey("stand-in")
                .setProjectId("stand-in")
                .setGcmSenderId(senderId)
                .build());
    }

    /** Removes the FirebaseApps, so the next start begins afresh. */
    public static void stop() {
        FirebaseApp.clearInstancesForTest();
    }

    @Override
    public synchronized String getId() {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).commit();
        }
        return id;
    }

    @Override
    public synchronized String getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            byte[] random = new byte[96];
            new SecureRandom().nextBytes(random);
            token = getId() + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            store.edit().putString("token", token).commit();
        }
        return token;
    }

    /**
     * The task is already complete, with no backend round trip as in Firebase.
     */
    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    /**
     * Both arguments are ignored and the single stored token is removed, unlike Firebase, which
     * deletes only the token for the named sender and scope.
     */
    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        store.edit().remove("token").commit();
    }

    /** Tokens are never rotated here, so no listener is ever called. */
    @Override
    public void addNewTokenListener(NewTokenListener listener) {
    }
}
