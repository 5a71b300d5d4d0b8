package com.evdenix.djlivemusik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScratchTest {

    static void dump(android.app.Activity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        System.out.println("ROWS " + rv.getChildCount() + " adapter " + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()));
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView t = (TextView) row.findViewById(R.id.row_title);
            ImageView iv = (ImageView) row.findViewById(R.id.row_indicator);
            System.out.println("  ROW " + t.getText() + " ind=" + iv.getVisibility() + " alpha=" + iv.getAlpha());
        }
    }

    @Test
    public void shuffle() throws Exception {
        PlayerHost host = new PlayerHost();
        host.player();
        host.service(AudioCacheService.class);
        ActivityController<Audio487218> c = Robolectric.buildActivity(Audio487218.class, new Intent()).setup();
        Audio487218 a = c.get();
        PlayerHost.idle();
        host.deliver();
        dumpNoLayout(a);
        final int[] n = {0};
        a.findViewById(R.id.recycler).getViewTreeObserver().addOnPreDrawListener(() -> { n[0]++; return true; });
        a.findViewById(R.id.indicator_shuffle).performClick();
        PlayerHost.pass(100);
        System.out.println("PREDRAWS " + n[0]);
        a.findViewById(R.id.recycler).requestLayout();
        PlayerHost.pass(100);
        System.out.println("PREDRAWS2 " + n[0]);
        a.findViewById(R.id.indicator_shuffle).invalidate();
        PlayerHost.pass(100);
        System.out.println("PREDRAWS3 " + n[0]);
        dumpNoLayout(a);
        a.findViewById(R.id.indicator_shuffle).performClick();
        PlayerHost.pass(100);
        dumpNoLayout(a);
    }

    static void dumpNoLayout(android.app.Activity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        StringBuilder sb = new StringBuilder("LIST");
        for (int i = 0; i < rv.getChildCount(); i++) {
            sb.append(" | ").append(((TextView) rv.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println(sb);
        PlaylistAdapter ad = (PlaylistAdapter) rv.getAdapter();
        System.out.println("ITEMS " + ad.getItem(0).title + " " + ad.getItem(1).title + " " + ad.getItem(2).title + " attached=" + rv.isAttachedToWindow() + " shown=" + a.getWindow().getDecorView().isShown() + " lr=" + rv.isLayoutRequested());
    }

    @Test
    public void run() throws Exception {
        MediaServer ms = null;
        try { ms = new MediaServer(8765, new File("stubs/media"), 8); } catch (java.net.BindException e) { }
        try {
            PlayerHost host = new PlayerHost();
            host.player();
            host.service(AudioCacheService.class);
            host.record("com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.evdenix.djlivemusik.Audio495021.PlaylistManager.broadcast.ERROR");
            ActivityController<Audio495021> c = Robolectric.buildActivity(Audio495021.class, new Intent()).setup();
            Audio495021 a = c.get();
            PlayerHost.idle();
            dump(a);
            for (Intent i : host.deliver()) System.out.println("DELIVERED " + i.getAction());
            for (Intent i : host.deliver()) System.out.println("DELIVERED " + i.getAction());
            for (Intent b : host.broadcasts) System.out.println("BCAST " + b.getAction() + " " + b.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.STATUS"));
            dump(a);
            System.out.println("FILE " + new File(a.getFilesDir(), "Audio495021_playlist.json").isFile());
            RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
            rv.getChildAt(1).performClick();
            for (Intent i : host.deliver()) System.out.println("DELIVERED " + i.getAction());
            PlayerHost.pass(500);
            dump(a);
            System.out.println("LONG " + rv.getChildAt(2).performLongClick());
            c.pause().stop().destroy();
            host.broadcasts.clear();
            ActivityController<Audio495021> c2 = Robolectric.buildActivity(Audio495021.class, new Intent()).setup();
            PlayerHost.idle();
            for (Intent i : host.deliver()) System.out.println("DELIVERED2 " + i.getAction());
            for (Intent b : host.broadcasts) System.out.println("BCAST2 " + b.getAction() + " " + b.getStringExtra("com.evdenix.djlivemusik.PlaylistManager.extra.STATUS"));
            dump(c2.get());
        } finally { if (ms != null) ms.stop(); }
    }
}
