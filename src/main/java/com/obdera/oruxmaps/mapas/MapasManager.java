/*
 * Keeps the app's in-memory catalogue of map sources: a list of MapaRaiz sorted by name and a
 * TreeNode tree that mirrors the folders under the maps directory. The catalogue is rebuilt either
 * from the SQLite store through MapasDBAdapter or by scanning the maps directory and rewriting the
 * store. Both paths then sort the list and rebuild the tree. Folders can be deactivated and
 * reactivated; the inactive folders are persisted so later scans skip them. The query methods
 * search the list by coordinates, zoom level, path or name, and most return an empty or null
 * result while isInit is false.
 */
package com.obdera.oruxmaps.mapas;

import android.util.Log;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.MapaUrlManager2.MAP_TYPE;
import com.obdera.oruxmaps.utilidades.MapaReader;
import com.obdera.oruxmaps.utilidades.MapaReader.TIPO_MAPAS;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import com.obdera.oruxmaps.utilidades.TreeNode;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Shared through a single instance that getMapasManager creates on its first call.
 */
public class MapasManager {
	private static MapasManager yo;
	private final static String TAG="oruxmaps--"+MapasManager.class.getSimpleName()+"-->";	
	/**
	 * Set up with PRIMARY strength in the constructor and used only by mapaAqui, so path and name
	 * lookups ignore case and accent differences.
	 */
	private Collator coll;
	/**
	 * isMap uses this filter to recognise a directory that holds an OTRK map, and
	 * extraeMapasDirectorio reads the first matching file.
	 */
	public static FilenameFilter filterOtrk2=new FilenameFilter(){
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith("otrk2.xml");
		}
	};

	/**
	 * Filled during a directory scan. errores gets the absolute path of each entry that failed to
	 * read, and datumsMal gets each datum name, once, taken from exceptions whose message starts
	 * with "datum".
	 */
	public static class Report{
		public ArrayList<String> errores=new ArrayList<String>();
		public ArrayList<String> datumsMal=new ArrayList<String>();
	}
	
	/** directory filter **/
	public static FileFilter filterDir=new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};	
	public static FileFilter filterDirRMAP=new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return (pathname.isDirectory() ||  (pathname.getName().toLowerCase().endsWith(".rmap") || pathname.getName().toLowerCase().endsWith(".map")));
		}
	};	
	
	
	/**
	 * Replaced as a whole by both reload methods. activaNodo and desactivaNodo edit whichever list
	 * they are passed.
	 */
	private ArrayList<MapaRaiz> mapas;
	/**
	 * Cleared while a reload or node change runs, and set again when it ends.
	 */
	private boolean isInit;
	private TreeNode<MapaRaiz> mapasTree;
	
	private MapasManager() {
		coll=Collator.getInstance();
		coll.setStrength(Collator.PRIMARY);
		// Canonical decomposition makes composed and decomposed forms of an accented letter
		// compare equal.
		coll.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
	}
	
	public static MapasManager getMapasManager(){
		if(yo==null) yo=new MapasManager();
		return(yo);
	}
	
	/**
	 * The tree and the list are built lazily from the database on first use.
	 */
	public TreeNode<MapaRaiz> mapasTree(){
		if(mapasTree==null) reiniciaMapasDesdeBaseDatos();
		return(mapasTree);
	}	
	
	public boolean isInit(){
		return isInit;
	}
	
	public ArrayList<MapaRaiz> mapas(){
		if(mapas==null) return reiniciaMapasDesdeBaseDatos();
		return(mapas);
	}	
	
	/**
	 * Reload all maps in maps storage and fills maps ArrayList
	 */
	public synchronized ArrayList<MapaRaiz> reiniciaMapasDesdeBaseDatos(){
		MapasDBAdapter db=MapasDBAdapter.getMapasDBAdapter();
	    isInit=false;
	    // Built in a local list and assigned to the field only at the end, so readers of the field
	    // never see a half-filled list. If the database read fails, whatever was loaded is still
	    // sorted and published.
	    final ArrayList<MapaRaiz> mapas=new ArrayList<MapaRaiz>();
		try {
            db.open();
            db.getAllMapas(mapas);
            for(MapaRaiz mr:mapas)
            	mr.initTranslator(false);
		} catch (Exception e) {
			Log.e(TAG,"error leyendo mapas db.sqlite");
		} finally{
			db.close();
		}	
		ordenaMapas(mapas);
		// Runs after the database is closed because reconstruyeArbol opens it again to read the
		// inactive folders.
		reconstruyeArbol(db,mapas);
		this.mapas=mapas;
		isInit=true;
		return(mapas);
		
	}
	


	/**
	 * Scans the maps directory, replaces every stored map with the ones found, and returns the
	 * read failures. An Error thrown during the scan is wrapped and then caught by the outer
	 * handler, which logs it. In that case the store keeps its old rows, but the partial list is
	 * still published.
	 */
	public synchronized Report reiniciaMapasDesdeDirectorioMapas() throws Exception{
		Report rep=new Report();
		AppStatus status=AppStatus.getInstance();
		isInit=false;
		final ArrayList<MapaRaiz> mapas=new ArrayList<MapaRaiz>();
		MapasDBAdapter db=MapasDBAdapter.getMapasDBAdapter();
		HashSet<String> inactivos=new HashSet<String>(0);	
		try {
            db.open();
            // Inactive folders are loaded first, so the scan skips them together with everything
            // below them.
            inactivos=db.getDirInactivos();
            File dir=new File(status.directorioMapas);
            if(dir.exists() && dir.isDirectory())
            	try{
            		extraeMapasDirectorio(mapas, dir,inactivos,true,rep);
            	}catch(java.lang.Error e) {
            		Log.e(TAG,"error fatal");
            		throw new Exception(e);
            	}
            if (status.mapaBlanco){
            	// The blank map is marked offline and placed in the maps directory itself.
            	MapaRaiz mr=MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder(status.getString(R.string.mapa_blanco_), 0, null, null, 0, 20, MAP_TYPE.MERCATORESFERICA);
            	mr.calVersion="3.5";
            	mr.online=false;
    	    	mr.dirMap=status.directorioMapas;
    	    	mapas.add(mr);
            }
            
            // All rows are removed, then each map is inserted again and keeps the id the insert
            // returns.
            db.removeAllMap();
            for(MapaRaiz mapa:mapas){            	
            	mapa.id=db.insertMap(mapa);
            }
        } 
		catch (Exception e) {
			Log.e(TAG,"error leyendo mapas db.sqlite");
		}
        
		finally{
			db.close();
		}
		ordenaMapas(mapas);
		reconstruyeArbol(db,mapas);
		this.mapas=mapas;
		isInit=true;
		return(rep);
	}
	
	/**
	 * Builds a fresh root node for the maps directory. It then adds the folder nodes with their
	 * inactive flags and hangs each map under its folder. The new tree replaces the field only
	 * when it is complete.
	 */
	private void reconstruyeArbol(MapasDBAdapter db, ArrayList<MapaRaiz> mapas){
		AppStatus status=AppStatus.getInstance();
		String dirmaps=status.directorioMapas;
		TreeNode<MapaRaiz> mapasTree=new TreeNode<MapaRaiz>(null, new ArrayList<TreeNode<MapaRaiz>>(),"raiz",null,dirmaps);
		HashSet<String> inactivos=new HashSet<String>(0);			
		try {
            db.open();
            inactivos=db.getDirInactivos();
        } catch (Exception e) {
            Log.e(TAG,"error leyendo mapas db.sqlite");
        } finally{
            db.close();
        }
        
		try{
			creaEstructuraArbol(mapasTree,new File(dirmaps),0,inactivos);
		}catch(java.lang.Error e){
			Log.e(TAG,"arbol demasiodo profundo");
		}
		reconstruyeArbol(mapasTree, mapasTree, mapas);
		this.mapasTree=mapasTree;
	}
	
	/**
	 * Hangs every map whose dirMap is root's directory or lies below it. For each one it walks the
	 * path segments relative to the maps directory, finding or creating folder nodes, and adds a
	 * leaf there. For example, if dirmaps is /sd/maps/ and dirMap is /sd/maps/a/b, temp is a/b and
	 * the segments are a and b. Only a is walked, so the leaf goes under node a.
	 */
	private void reconstruyeArbol(TreeNode<MapaRaiz> mapasTree, TreeNode<MapaRaiz> root, ArrayList<MapaRaiz> mapas){
		AppStatus status=AppStatus.getInstance();
		String dirmaps=status.directorioMapas;
		
		for(MapaRaiz mr:mapas){
			// The path must equal the node's directory or lie below it. When called from activaNodo, only
			// maps under the reactivated node are hung again.
			String pre=root.getDir().endsWith(File.separator)?root.getDir():root.getDir()+File.separator;
			if(mr.dirMap.equals(root.getDir()) || mr.dirMap.startsWith(pre)){
				TreeNode<MapaRaiz> tnr2=new TreeNode<MapaRaiz>(null, new ArrayList<TreeNode<MapaRaiz>>(0),mr.mapName,mr,mr.dirMap);
		    	String temp=new String(mr.dirMap).replace(dirmaps, "");
		    	String[] dirs=temp.split(File.separator);
		    	TreeNode<MapaRaiz> tempNode=mapasTree;
		    	// The last segment is skipped, so the leaf hangs one level above the full dirMap.
		    	for(int i=0;i<dirs.length-1;i++){
		    		boolean encontrado=false;
		    		for(TreeNode<MapaRaiz> tempNode2:tempNode.getHijos()){
		    			if(tempNode2.getName().equals(dirs[i])){
		    				tempNode=tempNode2;
		    				encontrado=true;
		    				break;
		    			}
		    		}
		    		// A folder missing from the tree gets a node whose path is built from its
		    		// parent's directory.
		    		if (!encontrado){
		    			TreeNode<MapaRaiz> tempNode2=new TreeNode<MapaRaiz>(tempNode, new ArrayList<TreeNode<MapaRaiz>>(),dirs[i],null,tempNode.getDir()+File.separator+dirs[i]);
		    			tempNode.getHijos().add(tempNode2);
		    			tempNode=tempNode2;
		    		}
		    	}
		    	// The leaf takes its level and its inactive flag from the folder node that holds
		    	// it.
		    	tnr2.setPadre(tempNode);
		    	tnr2.setNivel(tempNode.getNivel()+1);
		    	tnr2.setInactivo(tempNode.isInactivo());
		    	
		    	tempNode.getHijos().add(tnr2);
			}
		}
	}		


	/**
	 * Compares the lowercased names with String.compareTo, not with the collator. A pair with a
	 * null map or a null name compares as equal.
	 */
	private synchronized void ordenaMapas(final ArrayList<MapaRaiz> mapas){
		if(mapas!=null){
			Collections.sort(mapas, 
					new Comparator<MapaRaiz>(){
				public int compare(MapaRaiz object1, MapaRaiz object2) {
					if (object1!=null&& object2!=null && object1.mapName!=null && object2.mapName!=null)
						return(object1.mapName.toLowerCase().compareTo(object2.mapName.toLowerCase()));
					else return 0;
				}
			});
		}
	}
	
	
	/**
	 * Recurses only through nodes without data, that is, through folder nodes. Subfolders are
	 * sorted by File order. A subfolder that holds an otrk2.xml file is a map, so it gets no
	 * folder node. Children of the root get level 0, and each deeper folder gets one more.
	 */
	private void creaEstructuraArbol(TreeNode<MapaRaiz> nodo, File root, int nivel, HashSet<String> inactivos){
		if(nodo.getData()==null){
			File[] files=root.listFiles(filterDir);
	    	if(files!=null){
	    		Arrays.sort(files);
	    		for(File f:files){   	
	    			if(TIPO_MAPAS.NO_MAP==MapasManager.getMapasManager().isMap(f)){
	    				String path=f.getAbsolutePath();
	    				TreeNode<MapaRaiz> tnr2=new TreeNode<MapaRaiz>(nodo, new ArrayList<TreeNode<MapaRaiz>>(),f.getName(),null,path);
	    				tnr2.setPadre(nodo);
	    				tnr2.setNivel(nivel);
	    				nodo.getHijos().add(tnr2);

	    				//chequea si el dir está desactivado
	    				if (inactivos.contains(path) || nodo.isInactivo()) tnr2.setInactivo(true);
	    				creaEstructuraArbol(tnr2,f,nivel+1,inactivos);
	    			}	    			
	    		}	    		
	    	}
		}
	}
	
	/**
	 * Marks the node and every node below it inactive and removes their map leaves from the list
	 * and the tree, while keeping the folder nodes. Only the top call, with primera true, stores
	 * the folder in the database and sets isInit again. Subfolders are not stored, because the
	 * tree build passes a parent's inactive flag down to its children.
	 */
	public synchronized void desactivaNodo(TreeNode<MapaRaiz> nodo, ArrayList<MapaRaiz> mapas, boolean primera){
		if(nodo!=null){
			isInit=false;
			nodo.setInactivo(true);
			if (primera){
				MapasDBAdapter db=MapasDBAdapter.getMapasDBAdapter();
				try {
		            db.open();
		            db.anyadeDirInactivo(nodo.getDir());
		        } catch (Exception e) {
		            Log.e(TAG,"error leyendo mapas db.sqlite");
		        } finally{
		            db.close();
		        }				
			}
			
			// Leaves are collected and removed after the loop, so the child list is not changed
			// while it is iterated.
			ArrayList<TreeNode<MapaRaiz>> aBorrar=new ArrayList<TreeNode<MapaRaiz>>();
			for(TreeNode<MapaRaiz> nodo2:nodo.getHijos()){
				desactivaNodo(nodo2, mapas,false);
				if(nodo2.getData()!=null){
					mapas.remove(nodo2.getData());
					aBorrar.add(nodo2);
				}
			}
			nodo.getHijos().removeAll(aBorrar);
			if (primera) isInit=true;
		}
	}

	/**
	 * Clears the inactive flag on this node only and removes the folder from the stored inactive
	 * set. It then reads the maps lying directly in the folder, stores them, adds them to the
	 * list, re-sorts the list and hangs the maps under the node again.
	 */
	public synchronized void activaNodo(TreeNode<MapaRaiz> mapasTree,TreeNode<MapaRaiz> nodo, ArrayList<MapaRaiz> mapas){
		if(nodo!=null){
			isInit=false;
			MapasDBAdapter db=MapasDBAdapter.getMapasDBAdapter();
			nodo.setInactivo(false);
			try {
	            db.open();
	            db.eliminaDirInactivo(nodo.getDir());
	        } catch (Exception e) {
	            Log.e(TAG,"error leyendo mapas db.sqlite");
	        } finally{
	            db.close();
	        }	
			
			File dir=new File(nodo.getDir());
	        if(dir.exists() && dir.isDirectory()){
	            ArrayList<MapaRaiz> res=new ArrayList<MapaRaiz>();
	            // The scan is not recursive and uses an empty inactive set, so the reactivated
	            // folder itself is not skipped.
	            extraeMapasDirectorio(res, dir,new HashSet<String>(0),false,new Report());
	            mapas.addAll(res);
	            try {
	            	db.open();
	            	for(MapaRaiz mapa:res)
	            		mapa.id=db.insertMap(mapa);
	            } catch (Exception e) {
	            	Log.e(TAG,"error leyendo mapas db.sqlite");
	            } finally{
	            	db.close();
	            }
	        }
	        
	        ordenaMapas(mapas);
	        reconstruyeArbol(mapasTree, nodo, mapas);
	        isInit=true;			
		}		
	}	

	/**
	 * A directory counts as an OTRK map when it holds an otrk2.xml file. A file counts as RMAP,
	 * MAP or IMG by its lowercased extension. Anything else is NO_MAP.
	 */
	private TIPO_MAPAS isMap(File f){
		TIPO_MAPAS mapas=TIPO_MAPAS.NO_MAP;
		if (f.isDirectory()){
			File[] files=f.listFiles(MapasManager.filterOtrk2);
        	if(files!=null && files.length>0) mapas=TIPO_MAPAS.OTRK;
		}else{			
			String name=f.getName().toLowerCase();
			if(name.endsWith(".rmap")) 
				mapas=TIPO_MAPAS.RMAP;
			else if (name.endsWith(".map"))
				mapas=TIPO_MAPAS.MAP;
			else if (name.endsWith(".img"))
				mapas=TIPO_MAPAS.IMG;
		}
		return mapas;
	}

	private void extraeMapasDirectorio(ArrayList<MapaRaiz> res, File dir,HashSet<String> inactivos, boolean recursivo,Report rep){
      	// Returns at once for a null path, a non-directory or an inactive folder. Entries that are
      	// not maps are searched further only when recursivo is true and they are folders.
      	if (dir==null || !dir.isDirectory() || inactivos.contains(dir.getAbsolutePath())) return;
      	    	
		File[] children=dir.listFiles();
        int cont=0;
        if(children!=null) cont=children.length;
        
        for(int j=0;j<cont;j++){
        	MapaRaiz mc=null;        	
        	TIPO_MAPAS ret=isMap(children[j]);
        	
        	if (TIPO_MAPAS.NO_MAP==ret){
        		if(recursivo && children[j].isDirectory()) extraeMapasDirectorio(res,children[j],inactivos,true,rep);
        	}else{
        		try {     
        			if(TIPO_MAPAS.OTRK==ret)
        				mc = MapaReader.extrae(children[j].listFiles(MapasManager.filterOtrk2)[0],TIPO_MAPAS.OTRK);
        			else{
        				mc = MapaReader.extrae(children[j],ret);
        			}
        			
        		} catch (Throwable e) 
        		{
        			// Any Throwable, including an Error, is recorded and logged, and the scan goes
        			// on. For example, the message "datum:foo" adds foo to datumsMal once; any
        			// other failure adds the entry's path to errores.
        			String msg=e.getMessage();
        			if (msg!=null && msg.startsWith("datum")){
        				String dat=e.getMessage().split(":")[1];
        				if(!rep.datumsMal.contains(dat))
        					rep.datumsMal.add(dat);
        				
        			}else{
        				rep.errores.add(children[j].getAbsolutePath());
        			}
        			Writer result = new StringWriter();
        			PrintWriter printWriter = new PrintWriter(result);
        			e.printStackTrace(printWriter);
        			Log.e(TAG,"error leyendo mapa:"+children[j]+"\n"+result.toString());
        			try {
        				result.close();
        			} catch (IOException e1) {
        			}
        		}
        	}
        	
        	// Only maps with at least one layer are kept, and each kept map gets its translator
        	// set up before use.
        	if (mc!=null && mc.capasMapa!=null && mc.capasMapa.length>0){
        		res.add(mc); 
        		mc.initTranslator(false);
        	}
        }
        
	}
	
	/**
	 * Tests only the first layer's bounds. While isInit is false it returns an empty list.
	 */
	public ArrayList<MapaRaiz> mapasAqui(double longitude, double latitude){
		ArrayList<MapaRaiz> result=new ArrayList<MapaRaiz>();
		if (! isInit) return result;
		for (MapaRaiz mapa:mapas)
			if(mapa.capasMapa[0].dentroMapa(latitude,longitude)){
				result.add(mapa);
			}
		return result;
	}
	
	/**
	 * Filters out the map that is shown now from the maps that cover the point.
	 */
	public ArrayList<MapaRaiz> mapasAquiNoActual(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz> result=mapasAqui(longitude, latitude);
		if (result.contains(actual)) result.remove(actual);
		return result;
	}	
	
	/**
	 * Busca un mapa con capa de zoom mas aproximado en el punto long lat
	 */
	public ArrayList<MapaRaiz> mejorMapaAquiNoActual(double longitude, double latitude, MapaRaiz actual, int level){
		// Compares the absolute level capaInicio+nivelCapa of every covering layer with the
		// requested level and keeps the maps at the smallest distance. For example, with level 15,
		// a layer at 16 (distance 1) replaces a map matched at 13 (distance 2), and a second map
		// with a layer at 14 is added beside it.
		ArrayList<MapaRaiz> result0=mapasAquiNoActual(longitude, latitude, actual);
		ArrayList<MapaRaiz> result=new  ArrayList<MapaRaiz>();
		int mejorNivel=Integer.MAX_VALUE;
		for (MapaRaiz m:result0){
			for (Mapa mp:m.capasMapa){
				int dif=Math.abs(level-(m.capaInicio+mp.nivelCapa));
				if(dif<=mejorNivel && mp.dentroMapa(latitude,longitude)){
					if (dif==mejorNivel)
						result.add(m);
					else{
						mejorNivel=dif;
						result.clear();
						result.add(m);
					}
					
				}
			}
		}
		return result;
	}		
	
	/**
	 * Returns the first map in sorted order whose dirMap or mapName equals the text under the
	 * collator, or null if none match.
	 */
	public MapaRaiz mapaAqui(String pathMapa){
		if (! isInit) return null;
		int size=mapas.size();
		for (int i=0;i<size;i++)
			if(coll.compare(mapas.get(i).dirMap, pathMapa)==0 || coll.compare(mapas.get(i).mapName, pathMapa)==0)
				return mapas.get(i);
		return null;
	}
	
	public ArrayList<MapaRaiz> mapaAquiCapasNoActualDown(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz> result=new ArrayList<MapaRaiz>();
		// Finds the nearest deeper level. Only layers deeper than the current map's deepest level
		// that cover the point are counted, and the maps at the smallest such level are kept. For
		// example, if the current map's deepest level is 15, a map with layers 16 and 17 wins over
		// a map with layer 18.
		int cent=Integer.MAX_VALUE;
		int maxLevelActual=actual.capasMapa.length-1;
		if (! isInit) return result;
		for (MapaRaiz mapa:mapas){
			int maxCapa=mapa.capasMapa.length-1;
			if(mapa.tieneCapas && (mapa.capaInicio+mapa.capasMapa[maxCapa].nivelCapa)>(actual.capaInicio+actual.capasMapa[maxLevelActual].nivelCapa) && mapa!=actual){		
				if(mapa.capasMapa[0].dentroMapa(latitude, longitude)){
					for(Mapa m:mapa.capasMapa){				
						if ((mapa.capaInicio+m.nivelCapa)>(actual.capaInicio+actual.capasMapa[maxLevelActual].nivelCapa) && 
								( m.nivelCapa + mapa.capaInicio)<=cent && m.dentroMapa(latitude,longitude))
								if((mapa.capaInicio+m.nivelCapa)==cent) result.add(mapa);
								else{ 
									result.clear(); 
									result.add(mapa);
									cent=mapa.capaInicio+m.nivelCapa;
								}
					}
				}
				
			}
		}

		return result;
	}
	
	public ArrayList<MapaRaiz> mapaAquiCapasNoActualUp(double longitude, double latitude, MapaRaiz actual){
		ArrayList<MapaRaiz> result=new ArrayList<MapaRaiz>();
		// Mirrors the downward search. It keeps the maps whose covering layer lies above the
		// current map's first level and is the largest such level, with cent starting at 0.
		int cent=0;
		if (! isInit) return result;
		for (MapaRaiz mapa:mapas){			
			if(mapa.tieneCapas && (mapa.capaInicio+mapa.capasMapa[0].nivelCapa)<(actual.capaInicio+actual.capasMapa[0].nivelCapa) && mapa!=actual){		
				if(mapa.capasMapa[0].dentroMapa(latitude, longitude)){
					for(Mapa m:mapa.capasMapa){				
						if ((mapa.capaInicio+m.nivelCapa)<(actual.capaInicio+actual.capasMapa[0].nivelCapa) && 
								( m.nivelCapa + mapa.capaInicio)>=cent && m.dentroMapa(latitude,longitude))
								if((mapa.capaInicio+m.nivelCapa)==cent) result.add(mapa);
								else{ 
									result.clear(); 
									result.add(mapa);
									cent=mapa.capaInicio+m.nivelCapa;
								}
					}
				}
				
			}
		}

		return result;
	}			
	
	/**
	 * Busca mapas donde hay coordenadas y devuelve el mas detallado
	 */
	public MapaRaiz mapaAquiMejor(double longitude, double latitude){
		// Picks the map whose deepest layer covers the point and has the smallest scale value.
		// Because the test is strict, the earlier map in sorted order wins a tie.
		MapaRaiz result=null;
		double cent=Double.MAX_VALUE;
		if (! isInit) return result;
		for (MapaRaiz mapa:mapas){
			int maxCapa=mapa.capasMapa.length-1;
			if(mapa.capasMapa[maxCapa].dentroMapa(latitude,longitude) && mapa.capasMapa[maxCapa].getEscala()<cent){								
				cent=mapa.capasMapa[maxCapa].getEscala();
				result=mapa;
			}
		}
		return result;
	}	
	

	
}
