/*
 * Exports a SAR search as a KMZ. It writes doc.kml into a fresh UUID-named temporary directory
 * with a files subdirectory, using the inherited KmlExporter writers. It then archives that
 * directory into a sibling KMZ, renames the KMZ after the sanitized search name and deletes the
 * directory. The writer calls must keep every writeFolderStart matched by a writeFolderEnd so the
 * KML tree nests correctly. On any failure it shows a toast, removes what it created and returns
 * null.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Exportador de una búsqueda SAR a formato KMZ.
 * Reutiliza los helpers de KmlExporter (escribir tracks, puntos, etc.).
 *
 * Estructura generada dentro del KMZ:
 *   doc.kml
 *   files/  (recursos de objetivos y marcadores)
 *
 * Árbol KML:
 *   Búsqueda
 *    ├─ Objetivos  (waypoints con foto)
 *    └─ Sesiones
 *        └─ Sesión
 *            ├─ Área de la sesión  (Folder)
 *            │   ├─ Puntos  (marcadores de la zona)
 *            │   └─ Recorrido
 *            └─ Equipos  (Folder)
 *                └─ Equipo
 *                    ├─ Área del equipo  (Folder, opcional)
 *                    │   ├─ Puntos
 *                    │   └─ Recorrido
 *                    └─ Recorrido  (path_team, opcional)
 */
public class SarKmzExporter extends KmlExporter {

	/**
	 * Genera un KMZ con el nombre de la búsqueda (sanitizado).
	 * @param search Búsqueda a exportar
	 * @return Ruta absoluta del KMZ generado, o null si hubo error
	 */
	public String exportSearch(SarSearch search) {
		// These inherited flags are set on the exporter instance and stay set after the call.
		this.includeTables = true;
		useAltCopy = true;
		this.includeImages = true;
		// The inherited dateFormat is switched to UTC before any writer runs.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Directorio temporal
		File tempdir = new File(Aplicacion.instance.config.tempDir, UUID.randomUUID().toString());
		// A UUID-named directory rarely exists. If it does, it is removed recursively so the mkdir
		// below can create it afresh.
		if (tempdir.exists() && tempdir.isDirectory()) {
			SafFileUtils.deleteRecursive(Aplicacion.instance, tempdir, true);
		}
		// Stops before anything is written if the directory cannot be created: a toast shows the
		// path and null is returned.
		if (!tempdir.mkdir()) {
			Aplicacion.instance.showToastMessage(
					Aplicacion.instance.getString(R.string.err_write_folder, tempdir.getAbsolutePath()),
					Toast.LENGTH_SHORT, 3);
			return null;
		}
		File filesdir = new File(tempdir, "files");
		filesdir.mkdir();

		// doc.kml sits at the root of the temporary directory, next to files, so both end up in
		// the archive.
		String filePath = tempdir.getAbsolutePath() + File.separator + "doc.kml";
		String kmzPath;

		// try-with-resources closes the writer even when an exception jumps to the catch block.
		try (BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(
				SafFileUtils.openOutputStream2(Aplicacion.instance, new File(filePath), false), "UTF8"))) {

			writeHeader(bfw);
			writeName(bfw, search.getName());
			writeDescriptionCdata(bfw, search.getDescription());
			writeStyleMaps(bfw);

			// ── Recopilar waypoints planos (objetivos + marcadores del area y equipo) ──
			List<MapOverlayItem> waypoints = new ArrayList<>();

			// Objetivos → waypoints con foto
			for (SarTarget t : search.targets) {
				// A target becomes a waypoint only if it has a found date above zero and both
				// coordinates are nonzero. For example, a target with latitude 0 and longitude 5
				// is skipped, as is one that was never found.
				if (t.getFoundDate() > 0
						&& t.getLocationLatCoordinates() != 0 && t.getLocationLonCoordinates() != 0) {
					// The constructor takes longitude before latitude, and the found date becomes
					// the waypoint time.
					MapOverlayItem wpt = new MapOverlayItem(
							null, 0, 0,
							t.getLocationLonCoordinates(), t.getLocationLatCoordinates(),
							0.0F,
							new Date(t.getFoundDate()),
							45,
							t.getName(), t.getDescription());
					waypoints.add(wpt);
					// Each picture path is attached as an image media item. These items are what
					// the ExtendedData loop later writes for the target.
					for (String photoPath : t.getPictures()) {
						wpt.addItem(new MediaItem(MediaItem.MediaType.IMAGEN, photoPath, 0));
					}
				}
			}

			// Recopilar todos los waypoints (incluidos zona y equipos) para iconStyles
			List<MapOverlayItem> allWaypoints = new ArrayList<>(waypoints);
			// allWaypoints adds every zone, team-area and team-path marker, so writeIconStyles
			// sees each icon used anywhere in the tree. waypoints itself stays limited to targets
			// for the Objectives folder and the ExtendedData.
			for (SarSession sess : search.sessions) {
				if (sess.getSessionZone() != null && sess.getSessionZone().getZoneLimits() != null) {
					allWaypoints.addAll(sess.getSessionZone().getZoneLimits().getMarkers());
				}
				for (SarTeamSession tm : sess.teamSessions) {
					if (tm.getSessionTeamLimits() != null && tm.getSessionTeamLimits().getZoneLimits() != null) {
						allWaypoints.addAll(tm.getSessionTeamLimits().getZoneLimits().getMarkers());
					}
					if (tm.getPathTeam() != null) {
						allWaypoints.addAll(tm.getPathTeam().getMarkers());
					}
				}
			}

			// ── Estilos de iconos ──
			writeIconStyles(allWaypoints, filesdir, bfw);

			// ── Carpeta Objetivos ──
			if (!waypoints.isEmpty()) {
				// The Objectives folder is written only when at least one target qualified.
				writeFolderStart(bfw, Aplicacion.instance.getString(R.string.targets), null);
				writeWaypoints(bfw, filesdir, waypoints);
				writeFolderEnd(bfw);
			}

			// ── Carpeta Sesiones ──
			writeFolderStart(bfw, Aplicacion.instance.getString(R.string.search_sessions), null);
			// Each session opens its own folder here, which is closed after its area and teams.
			for (SarSession session : search.sessions) {
				writeFolderStart(bfw, session.getName(), session.getDescription());

				// ── Área de la sesión (zona de búsqueda) ──
				if (session.getSessionZone() != null && session.getSessionZone().getZoneLimits() != null) {
					writeFolderStart(bfw, Aplicacion.instance.getString(R.string.session_area), null);
					// Names are applied to the Track returned by copy(false), not to the one the
					// session zone holds.
					Track zona = session.getSessionZone().getZoneLimits().copy(false);
					applyNameAndDescription(zona,
					                        session.getSessionZone().getName(),
					                        session.getSessionZone().getDescription());

					// Puntos del área
					if (!zona.getMarkers().isEmpty()) {
						writeFolderStart(bfw, Aplicacion.instance.getString(R.string.waypoints), null);
						writeWaypoints(bfw, filesdir, zona.getMarkers());
						writeFolderEnd(bfw);
					}
					// Recorrido del área
					if (zona.getFirstPoint() != null) {
						writeFolderStart(bfw, Aplicacion.instance.getString(R.string.path), null);
						// Area outlines go through writePathPlacemarks, while the team route below
						// uses writeTrackPlacemarks.
						writePathPlacemarks(bfw, zona.getSegments(), filesdir, true);
						writeFolderEnd(bfw);
					}
					writeFolderEnd(bfw);
				}

				// ── Carpeta Equipos ──
				if (!session.teamSessions.isEmpty()) {
					writeFolderStart(bfw, Aplicacion.instance.getString(R.string.team_sessions), null);
					for (SarTeamSession team : session.teamSessions) {
						writeFolderStart(bfw, team.getName(), team.getDescription());

						// Área del equipo
						if (team.getSessionTeamLimits() != null && team.getSessionTeamLimits().getZoneLimits() != null) {
							writeFolderStart(bfw, Aplicacion.instance.getString(R.string.team_area), null);
							Track teamZone = team.getSessionTeamLimits().getZoneLimits().copy(false);
							applyNameAndDescription(teamZone,
							                        team.getSessionTeamLimits().getName(),
							                        team.getSessionTeamLimits().getDescription());
							if (!teamZone.getMarkers().isEmpty()) {
								writeFolderStart(bfw, Aplicacion.instance.getString(R.string.waypoints), null);
								writeWaypoints(bfw, filesdir, teamZone.getMarkers());
								writeFolderEnd(bfw);
							}
							if (teamZone.getFirstPoint() != null) {
								writeFolderStart(bfw, Aplicacion.instance.getString(R.string.path), null);
								writePathPlacemarks(bfw, teamZone.getSegments(), filesdir, true);
								writeFolderEnd(bfw);
							}
							writeFolderEnd(bfw);
						}

						// Recorrido (path_team)
						if (team.getPathTeam() != null) {
							writeFolderStart(bfw, Aplicacion.instance.getString(R.string.team_path), null);
							Track pathTeam = team.getPathTeam();
							// Without a team object, the team's path track is written as it is,
							// with no renaming.
							if (team.getTeam() != null) {
								pathTeam = pathTeam.copy(false);
								applyNameAndDescription(pathTeam, team.getTeam().getName(), team.getTeam().getDescription());
							}
							if (!pathTeam.getMarkers().isEmpty()) {
								writeFolderStart(bfw, Aplicacion.instance.getString(R.string.waypoints), null);
								writeWaypoints(bfw, filesdir, pathTeam.getMarkers());
								writeFolderEnd(bfw);
							}
							if (pathTeam.getFirstPoint() != null) {
								writeFolderStart(bfw, Aplicacion.instance.getString(R.string.path), null);
								// Route segments are written as track placemarks, unlike the area
								// outlines.
								writeTrackPlacemarks(bfw, pathTeam.getSegments(), filesdir);
								writeFolderEnd(bfw);
							}
							writeFolderEnd(bfw);
						}

						writeFolderEnd(bfw); // equipo
					}
					writeFolderEnd(bfw); // equipos
				}

				writeFolderEnd(bfw); // sesión
			}
			writeFolderEnd(bfw); // sesiones

			// Sets visibility for the document.
			writeVisibility(bfw, 1);

			// ── ExtendedData: waypoints con multimedia + TrackType ──
			bfw.write("<ExtendedData>\n");
			// Only targets that carry media add entries. Markers from zones and team paths never
			// reach this loop.
			for (MapOverlayItem wpt : waypoints) {
				if (!wpt.getItems().isEmpty()) {
					writeExtendedData(bfw, wpt.getItems(), false, filesdir, this.includeImages, false);
				}
			}
			// Always writes TrackType 0 with subtype 0.
			bfw.write("<om:TrackType type=\"");
			bfw.write(String.valueOf(0));
			bfw.write("\" subtype=\"0\" />\n");
			bfw.write("</ExtendedData>\n");

			// Closes the Document and kml elements.
			bfw.write(" </Document>\n");
			bfw.write("</kml>\n");
			// The writer is still open while the archive is built inside this try, so the flush
			// makes sure doc.kml is complete on disk first.
			bfw.flush();

			// ── Empaquetar en KMZ ──
			kmzPath = tempdir.getParent() + File.separator + tempdir.getName() + ".kmz";
			// The KMZ goes next to the temporary directory, not inside it. For example,
			// temp/<uuid> becomes temp/<uuid>.kmz, so it is not packed into itself and survives
			// the deletion at the end.
			KmzArchiver archiver = new KmzArchiver();
			archiver.archive(tempdir.getAbsolutePath(), kmzPath, false, null);

			// ── Renombrar archivo según nombre sanitizado de la búsqueda ──
			String safeName = FileUtils.sanitizeName(search.getName());
			// If the sanitized name is empty, the KMZ keeps its UUID name and only the media scan
			// runs.
			if (!safeName.isEmpty()) {
				File oriFile = new File(kmzPath);
				File renFile = new File(oriFile.getParent(), safeName + ".kmz");
				SafFileUtils.moveFile(Aplicacion.instance, oriFile, renFile, null);
				FileUtils.notifyMediaScanner(renFile, Aplicacion.instance);
				// From here on the returned path points at the renamed file.
				kmzPath = renFile.getAbsolutePath();
			} else {
				FileUtils.notifyMediaScanner(new File(kmzPath), Aplicacion.instance);
			}

		} catch (Exception e) {
			// Falls back to fixed text when the exception has no message.
			Aplicacion.instance.showToastMessage(
					Aplicacion.instance.getString(R.string.err_write_file,
							e.getMessage() != null ? e.getMessage() : "KM..."),
					Toast.LENGTH_SHORT, 3);
			// Cleanup removes the temporary directory and any KMZ still under the UUID name.
			deleteRecursive(tempdir);
			new File(tempdir.getParent(), tempdir.getName() + ".kmz").delete();
			return null;
		}
		// Borrar el directorio temporal
		if (filesdir.getParentFile() != null) {
			deleteRecursive(filesdir.getParentFile());
		}
		// Returns the renamed path, or the UUID-named path when no rename took place.
		return kmzPath;
	}

	/**
	 * Asigna nombre y descripción al track general y a todos sus segmentos hijos.
	 */
	public final void applyNameAndDescription(Track track, String baseName, String description) {
		// Sets the name and description on the track itself and then copies them to each segment.
		track.setBaseName(baseName);
		track.setDescription(description);
		// Each segment gets the same base name, so every placemark written from the segments
		// carries the zone or team name.
		for (PolylineShape segment : track.getSegments()) {
			segment.setName(baseName);
			segment.setDescription(description);
		}
	}
}
