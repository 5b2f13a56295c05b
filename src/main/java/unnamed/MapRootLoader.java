/*
 * Builds the tree of available maps, plus a flat name-sorted list and a path index to go with it.
 * reloadMaps opens the map database, loads the stored maps (or clears them when only external maps
 * are wanted) and indexes them by path. buildTree then walks the primary and secondary map
 * folders: stored maps whose files still exist are attached, stored entries whose files are gone
 * are deleted unless they are content URIs, and unknown map files are loaded in parallel as new
 * entries. External URI maps and preference-driven overlay maps are added afterwards, and the
 * finished tree, list and index replace the published fields together under the instance lock.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MapRootLoader {

    /**
     * reloadMaps swaps in new objects for all three of these fields in one synchronized (this)
     * block rather than changing the old ones in place.
     */
    public TreeNode root;
    public ArrayList<MapSource> maps = new ArrayList<>();
    public HashMap<String,MapSource> mapsByKey = new HashMap<>();

    /**
     * Hidden folders (leading dot) and a few fixed resource folder names are rejected, so
     * scanFolder neither shows them nor descends into them.
     */
    public static boolean isValidMapFolder(String name) {
        return !name.startsWith(".")
            && !"customonlinemaps".equals(name)
            && !"glyphs".equals(name)
            && !"font".equals(name)
            && !"sprite".equals(name);
    }

    /**
     * Adds maps opened through the content URIs stored in the "ext_maps_map" preference as direct
     * children of parentNode, registering each in the database and in map_keys.
     */
    public static void addExternalMaps(MapDatabase db, HashMap<String, MapSource> map_keys, TreeNode parentNode) {
        Set<String> extraUrisSet = Prefs.getDefault().getStringSet("ext_maps_map", null);
        Iterator iterator = ((extraUrisSet == null) ? new StringSetList() : new StringSetList(extraUrisSet)).iterator();
        while (iterator.hasNext()) {
            String uriStr = (String) iterator.next();
            // A URI already present as a key was attached earlier, so it is neither read nor added
            // a second time.
            if (map_keys.containsKey(uriStr)) {
                continue;
            }
            // The resolved file path is used only for its file name, which picks the reader; the
            // map data itself is read from the URI through the content resolver.
            String file_path = UriUtils.getFilePath(Aplicacion.instance, Uri.parse(uriStr));
            if (file_path == null) {
                continue;
            }
            File file = new File(file_path);
            String fileName = file.getName();
            boolean isPdf = fileName.endsWith(".pdf");
            MapSource map = null;
            try {
                // PDFs go to PdfMapReader; everything else is read by MapFileReader from the
                // stream cast to FileInputStream. A reader failure or a null result just skips
                // this URI, and the swallowed exception lets the loop go on to the next one.
                map = isPdf ?
                    PdfMapReader.read(Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(uriStr)), fileName, uriStr) :
                    MapFileReader.read(fileName, uriStr, (FileInputStream) Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(uriStr)));
                if (map != null) {
                    db.addMap(map);
                    map_keys.put(map.getPath(), map);
                    TreeNode node = new TreeNode<>(
                        parentNode,
                        Collections.emptyList(),
                        map.getName(),
                        map.getDescription(),
                        map,
                        map.getPath()
                    );
                    node.setLevel(parentNode.getLevel() + 1);
                    parentNode.addChild(node);
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Registers a generated map (blank or terrain layer) in map_keys and under parentNode without
     * touching the database; the projection name and the tile size 512 are the same for every such
     * map.
     */
    public static void addBuiltinMap(MapSource.LayerKind layerKind,
                                     int nameResId,
                                     int mapId,
                                     HashMap<String, MapSource> map_keys,
                                     TreeNode parentNode,
                                     int minZoom,
                                     int maxZoom) {
        String mapName = Aplicacion.instance.getString(nameResId);
        MapSource map = MapFactory.create(mapName, mapId, null, null, minZoom, maxZoom, "MERCATORESFERICA", 512, false, false);
        map.setLayerKind(layerKind);
        // The key is the primary map folder plus the display name plus "__": for example, folder
        // "/maps/" and name "Relief" give "/maps/Relief__".
        map.setPath(Aplicacion.instance.config.groupName + map.getName() + "__");
        map_keys.put(map.getPath(), map);
        TreeNode node = new TreeNode<>(
            parentNode,
            Collections.emptyList(),
            map.getName(),
            map.getDescription(),
            map,
            map.getPath()
        );
        node.setLevel(parentNode.getLevel() + 1);
        parentNode.addChild(node);
    }

    /**
     * One map file found by scanFolder that has no stored entry yet; a worker thread fills in
     * source, and loadCandidates later turns it into a tree node.
     */
    public static class MapCandidate {
        /**
         * The folder node the loaded map will be attached under, not a node for the map itself.
         */
        public TreeNode node;
        public String path;
        /**
         * Absolute path of the containing folder, later stored on the loaded map through
         * setFolder.
         */
        public String folderPath;
        public MapSource.LayerKind type;
        // Set once the file has been loaded as a usable map
        public MapSource source;

        public MapCandidate(TreeNode node, String path, String folderPath, MapSource.LayerKind type) {
            this.node = node;
            this.path = path;
            this.folderPath = folderPath;
            this.type = type;
        }
    }

    /**
     * Recursively mirrors folder into the tree under parentNode. Subfolders become upper-case
     * folder nodes, files already known in map_keys become map nodes at once, and unknown map
     * files are queued in candidates for loadCandidates.
     */
    public static void scanFolder(List<MapCandidate> candidates, ArrayList<MapSource> arrayGridSettings,
                                  HashMap<String, MapSource> map_keys, TreeNode parentNode, File folder, int level,
                                  HashSet<String> excludedFolders, boolean flipped_externo, boolean onlineOnly) {
        // A node that carries a map is a leaf, so scanning never adds children under it.
        if (parentNode.hasData()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        String folderPath = folder.getAbsolutePath();
        for (File file : files) {
            MapSource.LayerKind layerKind = MapSource.detectLayerKind(file, onlineOnly);
            // MBTiles files are ignored entirely when BuildFlags.mbtilesEnabled is off, in line
            // with the MBTiles argument reloadMaps passes to the database calls.
            if (MapSource.LayerKind.MAPBOX_MBTILES == layerKind && !BuildFlags.mbtilesEnabled) {
                continue;
            }
            if (MapSource.LayerKind.NO_MAP == layerKind) {
                if (file.isDirectory() && isValidMapFolder(file.getName())) {
                    String subFolderPath = file.getAbsolutePath();
                    TreeNode node = new TreeNode<>(parentNode,new ArrayList<TreeNode>(),file.getName().toUpperCase(Locale.getDefault()),null,null,subFolderPath);
                    node.setLevel(level);
                    parentNode.addChild(node);
                    // Excluded folders, and folders under an already expanded parent, still get a
                    // node marked expanded, but their contents are not scanned, so maps inside
                    // them are neither attached nor loaded.
                    if (excludedFolders.contains(subFolderPath) || parentNode.isExpanded()) {
                        node.setExpanded(true);
                        continue;
                    }
                    scanFolder(candidates, arrayGridSettings, map_keys, node, file, level + 1, excludedFolders, flipped_externo, onlineOnly);
                }
                continue;
            }
            // Directory-based maps are keyed with a trailing separator, so "/maps/Topo" is looked
            // up as "/maps/Topo/" where the separator is "/", while a plain file keeps its path as
            // is.
            String checkKey = file.isDirectory() ? file.getAbsolutePath() + File.separator : file.getAbsolutePath();
            MapSource gridSettings = map_keys.get(checkKey);
            if (gridSettings != null) {
                // Removing the match from arrayGridSettings marks it as found; whatever is left
                // after both scans is treated by buildTree as missing from disk.
                arrayGridSettings.remove(gridSettings);
                TreeNode node = new TreeNode<>(parentNode,Collections.emptyList(), gridSettings.getName(),gridSettings.getDescription(),gridSettings, gridSettings.getPath());
                node.setLevel(level);
                parentNode.addChild(node);
                gridSettings.setFolder(folderPath);
                continue;
            }
            // Unknown files are queued only when flipped_externo is set or config.flipped is off;
            // otherwise they are skipped and get no node.
            if (flipped_externo || !Aplicacion.instance.config.flipped) {
                candidates.add(new MapCandidate(parentNode, file.getAbsolutePath(), folderPath, layerKind));
            }
        }
    }

    /**
     * Loads every candidate on a pool of four threads. Then, on the calling thread and after all
     * tasks finish, it attaches each loaded map to its folder node and indexes it in map_keys, so
     * the tree and the index are changed from that one thread only.
     */
    public static void loadCandidates(List<MapCandidate> candidates, MapDatabase db,
                                      LoadStatus.LoadResult loadResult, HashMap<String, MapSource> map_keys) {
        ExecutorService executor = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> futures = new ArrayList<>();
        for (MapCandidate candidate : candidates) {
            futures.add(executor.submit(() -> loadCandidate(candidate, db, candidates, loadResult)));
        }
        // Waiting on every future ensures each candidate.source is final before it is read below;
        // task failures are ignored here because loadCandidate records its own errors.
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (Exception ignored) {
            }
        }
        // Candidates whose load failed, or produced no layers, still have source null and get no
        // node.
        for (MapCandidate candidate : candidates) {
            if (candidate.source == null) {
                continue;
            }
            TreeNode node = new TreeNode<>(
                candidate.node,
                Collections.emptyList(),
                candidate.source.getName(),
                candidate.source.getDescription(),
                    candidate.source,
                    candidate.source.getPath()
            );
            map_keys.put(candidate.source.getPath(), candidate.source);
            node.setLevel(candidate.node.getLevel() + 1);
            candidate.node.addChild(node);
            candidate.source.setFolder(candidate.folderPath);
        }
        // Shutdown comes after every future has completed, so it only releases the idle threads.
        executor.shutdown();
    }

    /**
     * Worker task for one candidate: posts its file name as progress, loads it with
     * MapLoaderFactory and stores it in the database. source is set only for a map with at least
     * one layer and a database id above -1.
     */
    public static Boolean loadCandidate(MapCandidate candidate, MapDatabase db, List<MapCandidate> allCandidates,
                                        LoadStatus.LoadResult loadResult) {
        try {
            File candidateFile = new File(candidate.path);
            Aplicacion.instance.progressNotifier.post(new ProgressMessage(candidateFile.getName()));
            MapSource gridSettings = MapLoaderFactory.load(candidateFile, candidate.type);
            if (gridSettings != null && gridSettings.layers != null && gridSettings.layers.length > 0) {
                int mapId = db.addMap(gridSettings);
                gridSettings.setId(mapId);
                if (gridSettings.getId() > -1L) {
                    candidate.source = gridSettings;
                }
            }
        } catch (Throwable e) {
            String message = e.getMessage();
            // allCandidates is the one list shared by all workers, so locking it serializes the
            // updates to loadResult's lists.
            synchronized (allCandidates) {
                if (message != null && message.startsWith("datum")) {
                    // A message such as "datum:ABC" records "ABC" as a missing datum once, however
                    // many files need it; other messages are stored as "path-->message", and a
                    // null message as the path alone.
                    String datum = message.split(":")[1];
                    if (!loadResult.missingDatums.contains(datum)) {
                        loadResult.missingDatums.add(datum);
                    }
                } else if (message != null) {
                    loadResult.errors.add(candidate.path + "-->" + message);
                } else {
                    loadResult.errors.add(candidate.path);
                }
            }
        }
        // Always returns true; the value only makes the task a Callable whose future can be
        // awaited.
        return true;
    }

    /**
     * Adds the built-in blank and terrain layers whose preferences are enabled, each as a child of
     * parentNode with its own fixed map id.
     */
    public final void addOverlayMaps(HashMap<String, MapSource> map_keys, TreeNode parentNode) {
        SharedPreferences prefs = Prefs.get(Aplicacion.instance.config.placeholder);
        int flipped_externo = Aplicacion.instance.config.inset;
        int maxZoom = Aplicacion.instance.config.jumpDelay;
        if (prefs.getBoolean("app_nomap", false)) {
            // The blank map always spans zoom 0 to 21; the other layers take their range from
            // config.inset and config.jumpDelay.
            addBuiltinMap(MapSource.LayerKind.BLANCO, R.string.mapa_blanco_, 3333, map_keys, parentNode, 0, 21);
        }
        // aqui se añaden los mapas de relieve, sombras, etc si estan activas
        if (prefs.getBoolean("relief_map", false)) {
            addBuiltinMap(MapSource.LayerKind.RELIEF, R.string.pref_reliefmap, 3334, map_keys, parentNode, flipped_externo, maxZoom);
        }
        if (prefs.getBoolean("slope_map", false)) {
            addBuiltinMap(MapSource.LayerKind.SLOPE, R.string.pref_slopemap, 3335, map_keys, parentNode, flipped_externo, maxZoom);
        }
        if (prefs.getBoolean("shadow_map", false)) {
            addBuiltinMap(MapSource.LayerKind.SHADOW, R.string.pref_shadowmap, 3336, map_keys, parentNode, flipped_externo, maxZoom);
        }
        if (prefs.getBoolean("aspect_map", false)) {
            addBuiltinMap(MapSource.LayerKind.ASPECT, R.string.pref_aspectmap, 3337, map_keys, parentNode, flipped_externo, maxZoom);
        }
    }

    /**
     * Builds a fresh root for the primary folder and returns it sorted. Before the call,
     * arrayGridSettings must hold the stored maps and map_keys must index them by path; by the
     * time it returns, the stored entries that matched files on disk have been taken out of
     * arrayGridSettings.
     */
    public final TreeNode buildTree(MapDatabase db, ArrayList<MapSource> arrayGridSettings,
                                    HashMap<String, MapSource> map_keys, LoadStatus.LoadResult loadResult,
                                    boolean include_flipped, boolean onlineOnly) {
        String primaryPath = Aplicacion.instance.config.groupName;
        String secondaryPath = Aplicacion.instance.config.headerText;

        TreeNode rootNode = new TreeNode<>(null, new ArrayList<TreeNode>(), "raiz", null, null, primaryPath);
        HashSet<String> excludedFolders = db.getExcludedFolders();

        List<MapCandidate> candidates = new ArrayList<>();
        try {
            File primaryDir = new File(primaryPath);
            scanFolder(candidates, arrayGridSettings, map_keys, rootNode, primaryDir, 1, excludedFolders, include_flipped, onlineOnly);
            // The secondary folder is scanned into the same root only when it is set and differs
            // from the primary; scanning the same folder twice would list every map twice.
            if (secondaryPath != null && (!secondaryPath.isEmpty() && !secondaryPath.equals(primaryPath))) {
                File secondaryDir = new File(secondaryPath);
                scanFolder(candidates, arrayGridSettings, map_keys, rootNode, secondaryDir, 1, excludedFolders, include_flipped, onlineOnly);
            }
            // Stored maps not seen on disk: those whose path starts with "content:" lie outside
            // the folders and are kept as root children, and all others are deleted from the
            // database.
            if (!arrayGridSettings.isEmpty()) {
                for (MapSource gridSettings : arrayGridSettings) {
                    // External maps
                    if (gridSettings.getPath().startsWith("content:")) {
                        TreeNode node = new TreeNode<>(
                            rootNode,
                            Collections.emptyList(),
                            gridSettings.getName(),
                            gridSettings.getDescription(),
                            gridSettings,
                            gridSettings.getPath()
                        );
                        node.setLevel(rootNode.getLevel() + 1);
                        rootNode.addChild(node);
                    } else {
                        // Erase from db if not found
                        db.deleteMap(gridSettings.getId());
                    }
                }
            }
            // Runs after the stale entries are handled; newly loaded maps are never added to
            // arrayGridSettings, so that step cannot delete them.
            if (!candidates.isEmpty()) {
                loadCandidates(candidates, db, loadResult, map_keys);
            }
        } catch (Error ignored) {
        }
        // An Error during scanning or loading leaves a partly built tree, which is still sorted
        // and returned.
        sortTree(rootNode);
        return rootNode;
    }

    public ArrayList<MapSource> getMaps() {
        return maps;
    }

    public HashMap<String, MapSource> getMapsByKey() {
        return mapsByKey;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Rebuilds the map tree, list and index from the database and the disk and publishes them.
     * With onlyExternal the stored maps are cleared first, so map files found on disk are loaded
     * afresh as candidates and the external URI maps are added again. When externalResult is
     * given, it collects the load errors and the warning messages are not shown.
     */
    public void reloadMaps(boolean onlyExternal, boolean include_flipped, LoadStatus.LoadResult externalResult) {
        MapDatabase db = MapDatabase.getInstance();
        ArrayList<MapSource> arrayGridSettings = new ArrayList<>();
        HashMap<String, MapSource> map_keys = new HashMap<>();
        LoadStatus.LoadResult loadResult = externalResult != null ? externalResult : new LoadStatus.LoadResult();
        TreeNode rootNode = new TreeNode<MapSource>(
            null,
            new ArrayList<TreeNode>(),
            "raiz",
            null,
            null,
                Aplicacion.instance.config.groupName
        );
        try {
            db.open();
            // The last argument carries the MBTiles layer kind only when MBTiles support is
            // disabled.
            if (onlyExternal) {
                db.clearMaps(null, BuildFlags.mbtilesEnabled ? null : MapSource.LayerKind.MAPBOX_MBTILES.toString());
            } else {
                db.loadMaps(arrayGridSettings, null, BuildFlags.mbtilesEnabled ? null : MapSource.LayerKind.MAPBOX_MBTILES.toString());
            }
            // Stored maps are keyed by their path, the same form scanFolder builds for its
            // lookups.
            for (MapSource gridSettings : arrayGridSettings) {
                map_keys.put(gridSettings.getPath(), gridSettings);
            }
            rootNode = buildTree(db, arrayGridSettings, map_keys, loadResult, include_flipped, false);
            if (onlyExternal) {
                addExternalMaps(db, map_keys, rootNode);
            }
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error leyendo getMapasRaiz db.sqlite");
        } finally {
            db.close();
        }
        // Runs even when the database step failed, in which case the overlays are attached to the
        // empty initial root.
        addOverlayMaps(map_keys, rootNode);
        arrayGridSettings.clear();
        // The flat list is rebuilt from map_keys, so it holds overlays and external maps as well
        // as scanned ones, sorted by name ignoring case.
        arrayGridSettings.addAll(map_keys.values());
        arrayGridSettings.sort((left, right) -> compareByName(left, right));
        synchronized (this) {
            this.root = rootNode;
            this.maps = arrayGridSettings;
            this.mapsByKey = map_keys;
        }
        // The two warnings are shown only when this call made its own result and that result
        // recorded a missing datum or an error.
        if (externalResult == null && (!loadResult.missingDatums.isEmpty() || !loadResult.errors.isEmpty())) {
            Aplicacion.instance.showMessage(R.string.error_maps, 1, 3);
            Aplicacion.instance.showMessage(R.string.error_maps2, 1, 3);
        }
    }

    public static int compareByName(MapSource left, MapSource right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }

    /**
     * Sorts children recursively; a node whose child list is null is a leaf and ends the
     * recursion.
     */
    public static void sortTree(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        children.sort((left, right) -> compareNodes(left, right));
        for (TreeNode child : children) {
            sortTree(child);
        }
    }

    /**
     * Folders (nodes without data) come before maps. Folders compare by node path and maps by
     * their MapSource path, both ignoring case, so a folder "/maps/z" still precedes any map, and
     * "/maps/A.map" precedes "/maps/b.map".
     */
    public static int compareNodes(TreeNode left, TreeNode right) {
        boolean leftHasData = left.hasData();
        boolean rightHasData = right.hasData();
        if (!leftHasData && !rightHasData) {
            return left.getPath().compareToIgnoreCase(right.getPath());
        }
        if (!leftHasData) {
            return -1;
        }
        if (!rightHasData) {
            return 1;
        }
        return  ((MapSource) left.getData()).getPath().compareToIgnoreCase(((MapSource) right.getData()).getPath());
    }
}
