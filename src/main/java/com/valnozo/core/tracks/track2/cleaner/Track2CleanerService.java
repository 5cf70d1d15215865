package com.valnozo.core.tracks.track2.cleaner;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.storage.FileUtils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.io.File;

/**
 * Moves to the trash folder the tracks that the "PARAMS" extra (CleanerParams as JSON) names: older
 * than age days, lasting no longer than duration ms, or shorter than distance m (0 turns a limit
 * off); with keepName, renamed tracks stay. Trashed files older than trashAge days are deleted (0:
 * never, as the settings name it).
 */
public class Track2CleanerService extends IntentService {
	private static final long DAY = 24L * 3600 * 1000;

	public Track2CleanerService() {
		super("Track2CleanerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String json = intent == null ? null : intent.getStringExtra("PARAMS");
		if (json == null) return;
		CleanerParams params = new Gson().fromJson(json, CleanerParams.class);
		File tracksDir = FileUtils.getTracksDir(null);
		File trashDir = FileUtils.getTrashDir(null);
		if (tracksDir == null || trashDir == null) return;
		trashDir.mkdirs();
		long now = System.currentTimeMillis();

		File[] files = tracksDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isFile() || !f.getName().endsWith(".utrack")) continue;
				Track track = new Track("valnozo/tracks/", f.getName(), this, false);
				if (!track.loadOK) continue;
				if (params.keepName && !track.getName().contentEquals(track.getFileNameOnly())) continue;
				TrackParams stat = track.getStat();
				boolean old = params.age > 0 && stat.getStartTime() < now - params.age * DAY;
				boolean brief = params.duration > 0 && stat.getDuration() <= params.duration;
				boolean near = params.distance > 0 && stat.getDistance() < params.distance;
				if (old || brief || near) {
					File trashed = new File(trashDir, f.getName());
					if (f.renameTo(trashed)) trashed.setLastModified(now);
				}
			}
		}

		File[] trash = trashDir.listFiles();
		if (trash != null) {
			for (File f : trash) {
				if (params.trashAge > 0 && f.lastModified() < now - params.trashAge * DAY) f.delete();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UlysseConstants.BROADCAST_TRACKS_LIST_CHANGED));
	}
}
