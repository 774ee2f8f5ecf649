package co.garvalor.app.android.testsupport;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.util.Collections;
import java.util.List;

/**
 * The app's Firebase Installations, which firebase-messaging requires, named in the test manifest
 * as the merged manifest names the real registrar. It issues a fixed id locally: the real one
 * registers the id with Google's servers, which no test may call.
 */
public class HostInstallationsRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .factory(container -> new Installations()).build());
    }

    static class Installations implements FirebaseInstallationsApi {
        @Override
        public Task<String> getId() {
            return Tasks.forResult("host-fid");
        }

        @Override
        public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
            long now = System.currentTimeMillis();
            return Tasks.forResult(InstallationTokenResult.builder().setToken("host-fis-token")
                    .setTokenCreationTimestamp(now).setTokenExpirationTimestamp(now + 3600000L).build());
        }

        @Override
        public Task<Void> delete() {
            return Tasks.forResult(null);
        }

        @Override
        public FidListenerHandle registerFidListener(FidListener listener) {
            return () -> { };
        }
    }
}
