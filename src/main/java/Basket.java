/*
 * Holds the basket's centre, its caught-apple count and its score. The image shown follows the
 * count, clamped to the last icon. Points rise only by non-negative amounts and are halved when a
 * bee is caught.
 */
import javafx.scene.image.Image;

class Basket
{
	/*
	  cx,cy --- バスケットの中心位置の (x,y) 座標
	  points --- リンゴの点数の累積

	 */
	private double cx, cy;
	private int numApples, points;
	private final Image[] icons;

	public Basket( double x, double y, Image[] ico
		       ){
		cx = x;
		cy = y;
		numApples = 0;
		points = 0;
		icons  = ico;
	}

	public double getX( ){ return cx; }
	public double getY( ){ return cy; }

	public void setX( double x ){ cx = x; }
	public void setY( double y ){ cy = y; }

	public int getNumApples( ){ return numApples; }
	public void incNumApples( ){ numApples +=1; }

	public int getPoints( ){ return points; }

	public void addPoints( int pt )
	{
		// Negative amounts are ignored, so only cutInHalfPoints can lower the score.
		if( pt <0 ) return;
		points += pt;
	}

	public void cutInHalfPoints( ){ points = points/2; }

	public Image  getIcon( )
	{
		// The count indexes the icons, clamped to the last one; with six icons, a count of 3 picks
		// index 3 and a count of 9 picks index 5.
		int ic = numApples<=icons.length-1 ? numApples : icons.length-1;
		return icons[ ic ];
	}
	public double getIconWidth( )
	{
		int ic = numApples<=icons.length-1 ? numApples : icons.length-1;
		return icons[ ic ].getWidth( );
	}

	public double getIconHeight( )
	{
		int ic = numApples<=icons.length-1 ? numApples : icons.length-1;
		return icons[ ic ].getHeight( );
	}
}
