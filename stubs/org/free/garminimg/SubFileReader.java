// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

/**
 * Stand-in for the garminimg library: builds the reader of one kind of subfile of an IMG file
 * (null when the type is not its kind).
 */
public abstract class SubFileReader {

    public abstract ImgSubFile parse(String filename, String filetype, int fileSize, int blocSize, int offset, ImgFileBag fileBag);
}
