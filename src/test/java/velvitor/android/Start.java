package velvitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MainRoutes;
import stubserver.StubServer;
import velvitor.android.login.LoginActivity;
import velvitor.android.main.MainActivity;

/**
 * The start (README): the stub server behind the app's API-URL setting, then the manifest's
 * launcher activity started as a launcher starts it. Each run saves what the screen shows as
 * target/screenshots/*.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestSupport.stopServer();
    }

    @Test
    public void signedOut() throws Exception {
        Activity shown = launch();
        show(shown, "signed-out");
        assertEquals(LoginActivity.class, shown.getClass());
    }

    @Test
    public void signedIn() throws Exception {
        TestSupport.signIn();
        // The stub's plans are unpaid unless set paid; unpaid past the renewal cutoff, the plan check disables the screen.
        MainRoutes.setPaid(server, "demo", Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        MainActivity main = (MainActivity) launch();
        // A new account has no current space yet: the user picks one in the drawer.
        main.drawerLayout.openDrawer(GravityCompat.START);
        RecyclerView spaces = main.drawerContent.spaceList;
        TestSupport.idleUntil(() -> spaces.getChildCount() > 1);
        for (int i = 0; i < spaces.getChildCount(); i++) {
            if ("Demo Space".contentEquals(((TextView) spaces.getChildAt(i).findViewById(R.id.space_name_text)).getText())) {
                spaces.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> main.expandableList.isShown() && main.expandableList.getChildCount() > 2);
        List<String> texts = show(main, "signed-in");
        assertTrue(texts.toString(), texts.contains("General") && texts.contains("Projects"));
    }

    /** Starts the launcher activity as a launcher does, and each activity it starts as the system would. */
    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity top = null;
        for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            ResolveInfo app = context.getPackageManager().resolveActivity(intent, 0);
            if (app == null || !context.getPackageName().equals(app.activityInfo.packageName)) {
                System.out.println("started outside the app: " + intent);
                continue;
            }
            top = Robolectric.buildActivity(Class.forName(app.activityInfo.name).asSubclass(Activity.class), intent).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top;
    }

    /** Saves the window as target/screenshots/{name}.png and prints the texts it shows. */
    private static List<String> show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Two frames, as the screen draws them: running animations (the drawer closing) end in the first.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        System.out.println("screen " + activity.getClass().getSimpleName() + ", screenshot " + out.getAbsolutePath() + "\n  " + String.join("\n  ", texts));
        return texts;
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
