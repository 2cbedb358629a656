/*
 * Stand-in for Play Asset Delivery, the Play Store's pack delivery. Packs are served from the
 * folder that the system property "assetpacks.dir" names, one sub-folder per pack holding its
 * assets/; fetch copies a pack into the app's own storage. A pack it cannot serve fails with
 * API_NOT_AVAILABLE, as Play does for an app it did not install.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class AssetPackManager {
    private final File installed;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    AssetPackManager(Context context) {
        installed = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File assets = new File(new File(installed, packName), "assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> result = new TaskCompletionSource<>();
        new Thread(() -> {
            Map<String, AssetPackState> states = new HashMap<>();
            try {
                for (String name : packNames) states.put(name, deliver(name));
                result.setResult(new AssetPackStates(states));
            } catch (AssetPackException e) {
                result.setException(e);
            }
        }).start();
        return result.getTask();
    }

    private AssetPackState deliver(String name) throws AssetPackException {
        String served = System.getProperty("assetpacks.dir");
        if (served == null) throw new AssetPackException(AssetPackErrorCode.API_NOT_AVAILABLE);
        Path source = new File(new File(served, name), "assets").toPath();
        if (!Files.isDirectory(source)) throw new AssetPackException(AssetPackErrorCode.API_NOT_AVAILABLE);
        Path target = new File(new File(installed, name), "assets").toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            List<Path> files = walk.filter(Files::isRegularFile).toList();
            long total = 0;
            for (Path file : files) total += Files.size(file);
            // This stub reports PENDING, then DOWNLOADING after each copied file, then COMPLETED,
            // and never TRANSFERRING, which Play reports before a pack completes.
            notify(new AssetPackState(name, AssetPackStatus.PENDING, AssetPackErrorCode.NO_ERROR, 0, total));
            long copied = 0;
            for (Path file : files) {
                Path copy = target.resolve(source.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                copied += Files.size(file);
                notify(new AssetPackState(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, copied, total));
            }
            AssetPackState done = new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, copied, total);
            notify(done);
            return done;
        } catch (IOException e) {
            notify(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackErrorCode.INSUFFICIENT_STORAGE, 0, 0));
            throw new AssetPackException(AssetPackErrorCode.INSUFFICIENT_STORAGE);
        }
    }

    private void notify(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
    }

    /**
     * This stub only builds CANCELED states; a fetch already copying on its thread keeps going,
     * whereas Play stops the request.
     */
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            states.put(name, new AssetPackState(name, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR, 0, 0));
        }
        return new AssetPackStates(states);
    }

    public Task<Void> removePack(String packName) {
        try (Stream<Path> walk = Files.walk(new File(installed, packName).toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // Nothing was installed.
        }
        return Tasks.forResult(null);
    }

    /**
     * This stub shows no dialog and always answers RESULT_CANCELED; Play shows the user a
     * confirmation dialog and answers with the user's choice.
     */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        return Tasks.forResult(Activity.RESULT_CANCELED);
    }
}
