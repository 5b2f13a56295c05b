/*
 * Creates a TypSubFile only when the subfile type is "TYP", ignoring case; any other type returns
 * null.
 */
package com.obdera.oruxmaps.img;

import org.free.garminimg.ImgFileBag;
import org.free.garminimg.ImgSubFile;
import org.free.garminimg.SubFileReader;

public class TypSubFileReader extends SubFileReader {

	@Override					
	public ImgSubFile parse(String filenam, String filetype, int fileSize, int blocSize, int offset, ImgFileBag fileBag){
		return "TYP".equalsIgnoreCase(filetype)? 
				new TypSubFile(filenam, filetype, fileSize, blocSize,  offset, fileBag):null;
	}
}
