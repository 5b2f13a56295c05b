/*
 * Four result states; all() returns a new array holding them in declaration order.
 */
package unnamed;

public enum TileResult {
	SUCCESS, FAILED, TILE_NOT_FOUND, DELAYED;

	public static TileResult[] all(){return new TileResult[]{SUCCESS,FAILED,TILE_NOT_FOUND,DELAYED};};

	TileResult() {
	}
}
