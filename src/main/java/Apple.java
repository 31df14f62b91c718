/*
 * Holds one falling object, either a real apple or a bee, with its centre, its fall speed and its
 * image. Each setter copies the current coordinate into the history field before overwriting it,
 * so the animation can compare the previous and current y to tell when the object crossed the
 * basket line.
 */
import javafx.scene.image.Image;

class Apple
{
	/*
	  cx,cy --- リンゴの中心位置の (x,y) 座標
	  bx,by --- リンゴの中心位置の (x,y) 座標の履歴
	  speed --- 落下速度 [px/秒]
	  isApple --- 本物のリンゴなら true

	  icon  --- リンゴの画像 (アニメ枚数1枚)
	 */
	private double cx, cy;
	private double bx, by;
	private final double speed;
	private final boolean isApple;
	private final Image icon;

	public Apple( double x, double y, double spd, boolean isap, Image ico )
	{
		bx = cx = x;
		by = cy = y;
		speed  = spd;
		isApple= isap;
		icon   = ico;
	}

	public double getX( ){ return cx; }
	public double getY( ){ return cy; }
	public double getBX( ){ return bx; }
	public double getBY( ){ return by; }

	public void setX( double x ){ bx = cx; cx = x; }
	public void setY( double y ){ by = cy; cy = y; }

	public double getSpeed( ){ return speed; }
	public boolean isApple( ){ return isApple; }

	public Image  getIcon( ){ return icon; }
	public double getIconWidth( ){ return icon.getWidth( ); }
	public double getIconHeight( ){ return icon.getHeight( );}
}
