/*
 * Six fixed color names; allColors builds a new array listing them in declaration order on each
 * call.
 */
package unnamed;

public enum  ColorName{
    BLACK,
    BLUE,
    GREEN,
    RED,
    TRANSPARENT,
    WHITE;
    private ColorName(){

    }
    public static ColorName[] allColors(){
    	return new ColorName[]{BLACK,BLUE,GREEN,RED,TRANSPARENT,WHITE};
    }
}
