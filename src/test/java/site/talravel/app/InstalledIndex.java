package site.talravel.app;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays another install's asset index: while {@link #index} is set, opening native-files.json
 * gives its stream (or its failure) instead of the bundled file; every other asset is the
 * bundled one.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class InstalledIndex extends ShadowArscAssetManager14 {
    static Callable<InputStream> index;
    @RealObject private AssetManager assets;

    @Implementation protected InputStream open(String name) throws IOException {
        if (index == null || !name.equals("native-files.json")) return reflector(Assets.class, assets).open(name);
        try { return index.call(); } catch (IOException failure) { throw failure; } catch (Exception failure) { throw new IOException(failure); }
    }

    @ForType(AssetManager.class) interface Assets { @Direct InputStream open(String name); }
}
