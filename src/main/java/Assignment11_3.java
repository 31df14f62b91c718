/*
 * Runs an apple-catching game on one canvas. A click on the start screen starts a daemon Timer
 * that runs MyAnimation every 33 ms. Each tick moves the objects, checks catches against the
 * basket line, counts apples that fell off the bottom, tops the list back up to frameApples and
 * posts a redraw to the JavaFX thread. Mouse moves set the basket's x on the JavaFX thread. The
 * list is shared by both threads, and its removals, additions and drawing run under its lock.
 */
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Assignment11_3 extends Application
{

	/*
	  cv --- 表示に用いるキャンバス. 大きさ
	  back --- 最前面に表示する背景画像. 位置(0,0).

	  frameApples -- フレームで同時に落下する最大個数.
	  life -------- ゲーム可能な最大回数
	 */
	private final Canvas cv = new Canvas( 500, 330 );
	private final Image  back = new Image( "Back.png" );

	/**
	 * The refill step adds objects until the list holds this many. It also divides the canvas
	 * height to space new spawns.
	 */
	private final int  frameApples = 2;
	/**
	 * The game ends when countMiss reaches this value, and it is also the number of stars drawn.
	 */
	private final int  life = 4; 


	/* 
	   lst -- フレームで生を受けた各オブジェクトが属するリスト.
	   bsk -- バスケット・オブジェクト

	   countMiss -- 落としたリンゴの累計 : 記録は限定的 (1ゲーム中)
	   mode      -- 描画パターン、ゲームの結果別に mode=0, 1, 2 と
	                する。処理または描画のパターンは mode で異なる。

	 */
	private ArrayList<Apple> lst;
	private Basket bsk;
	private int countMiss;
	/**
	 * The first click sets mode to 1, and the timer sets it to 2.
	 */
	private int mode;	// 0 -> スタート画面(待機パターン)
	                        // 1 -> ゲーム中
	                        // 2 -> ゲームオーバー

	//************************************************************
	// JavaFX による起動処理
	//************************************************************
	@Override
	public void start( Stage stage )
	{

		/* [1] 背景& 手続き */

		// 1.1 背景
		lst  = new ArrayList<Apple>( );
		// The basket's y stays at 290 because the mouse handler only calls setX; the six images
		// are chosen by the caught-apple count.
		bsk  = new Basket( 250, 290,
				   new Image[]{ new Image( "Basket0.png" ),
						new Image( "Basket1.png" ),
						new Image( "Basket2.png" ),
						new Image( "Basket3.png" ),
						new Image( "Basket4.png" ),
						new Image( "Basket5.png" ), });
		countMiss = 0;
		mode = 0; // スタート画面(待機パターン)

		// 1.2 手続き
		EventHandler handler = new MyEventHandler( );
		// ANY delivers every mouse event, and handle keeps only moves and clicks.
		cv.addEventHandler( MouseEvent.ANY, handler );

		/* [2] ステージ */

		// 2.1 配置
		VBox box = new VBox( );
		box.getChildren( ).add( cv );

		// 2.2 シーン
		Scene scene = new Scene( box );
		scene.setFill( Color.CORNFLOWERBLUE );

		// 2.3 ステージ
		stage.setScene( scene );
		stage.setTitle( "リンゴキャッチ" );
		stage.setResizable( false );
		stage.sizeToScene( );

		/* [3] 描画 & ステージ表示 */
		drawCanvas( );
		stage.show( );
	}

	//************************************************************
	// キャンバスの描画処理: 下記 [A]-[C] に注目のこと!
	//************************************************************
	private void drawCanvas( )
	{
		GraphicsContext g = cv.getGraphicsContext2D( );
		g.clearRect( 0, 0, cv.getWidth( ), cv.getHeight( ) );

		// [A] スコアとライフの表示
		g.setFill( Color.BLUE );
		g.setFont( new Font( "HGMaruGothicMPRO", 24 ) );

		if( mode == 0 ) g.fillText( "クリックで開始", 160, 170 );

		if( mode ==1 || mode ==2 )
		{
			String l = "";
			// Hollow stars mark lost lives; for example, life 4 with countMiss 1 gives ☆★★★.
			for( int i=0; i<life; i++ )
				{
					if( i<countMiss ) l += "☆";
					else              l += "★";
				}

			// The score is zero-padded to three digits, so 7 shows as 007.
			g.fillText( "ポイント "+String.format("%03d",bsk.getPoints( )),
				    170, 160 );
			g.fillText( "ライフ "+l, 170, 190 );
		}
		
		if( mode ==2 )
		{
			g.setFill( Color.DARKRED );
			g.fillText( "ゲームオーバー", 170, 220 );
		}

		// [B] バスケットとリンゴたちを描画
		g.drawImage( bsk.getIcon( ),
			     bsk.getX( ) - bsk.getIconWidth( )/2,
			     bsk.getY( ) - bsk.getIconHeight( )/2 );

		// The timer's thread removes and adds objects too, so the list is drawn under its lock.
		synchronized( lst )
		{
			for( int i=0; i<lst.size( ); i++ )
			{
				Apple apl = lst.get( i );
				g.drawImage( apl.getIcon( ),
					     apl.getX( )-apl.getIconWidth( )/2,
					     apl.getY( )-apl.getIconHeight( )/2 );
			}
		}

		// [C] 背景を画面表示
		g.drawImage( back, 0, 0 );
	}

	//************************************************************
	//「マウスイベント」に対するイベントハンドラ
	//************************************************************
	private class MyEventHandler implements EventHandler<MouseEvent>
	{
		//****************************************************************
		// マウスイベントの処理
		//****************************************************************
		public void handle( MouseEvent event )
		{
			EventType et = event.getEventType( );
			if( et == MouseEvent.MOUSE_MOVED )
			{
				// マウスの移動．バスケット位置を設定
				double x = event.getX( );
				bsk.setX( x );
			}
				
			// The mode check means only the first click starts a timer; later clicks only redraw.
			if( et == MouseEvent.MOUSE_CLICKED
			    && mode == 0 )
			{
				// [E] クリックでアニメ開始
				// (1/30)秒ごとにパターンを呼び出す. 
				mode = 1;
				// A daemon timer thread does not keep the JVM alive after the window closes.
				Timer timer = new Timer( true );
				// No delay, then a 33 ms period, about 30 ticks per second.
				timer.schedule( new MyAnimation( ), 0, 33 );
			}

			// Redrawing on every mouse event lets the basket follow the pointer even before the
			// game starts.
			drawCanvas( );
		}
	}

	private class DrawCanvas implements Runnable
	{
		public void run( )
		{
			drawCanvas( );
		}
	}
	
	//************************************************************
	// アニメーション処理：下記 [1]-[6] に注目のこと!
	//************************************************************
	private class MyAnimation extends TimerTask
	{
		//****************************************************************
		//アニメーションのための処理
		//****************************************************************
		public void run( )
		{
			// [1] リンゴのリストの各列を移動	
			for( int i=0; i<lst.size( ); i++ )
			{
				Apple apl = lst.get( i );
				// Speed is in px per second times 0.033 s; at speed 150 an apple falls 4.95 px per
				// tick.
				apl.setY( apl.getY( )
					  + apl.getSpeed( )*33/1000.0 ); // 1/30 秒移動
			}

			// [2] キャッチ判定ルーチン
			for( int i=0; i<lst.size( ); i++ )
			{
				Apple apl = lst.get( i );
				double y  = apl.getY( );
				double by = apl.getBY( );
				double bskY = bsk.getY( );

				// Only an object whose previous y was at or above the basket line and whose
				// current y is below it is tested, so each object gets one catch check; a miss
				// lets it keep falling.
				if( !(by <= bskY && y > bskY ) ) continue;	

				double x  = apl.getX( );
				double bskX = bsk.getX( );
				double bskW = bsk.getIconWidth( );

				// [2.1] キャッチ判定ルーチン-リンゴ or 蜂
				if( x >= bskX - bskW/2
				    && x <= bskX + bskW/2 )
				{
					synchronized( lst )
					{
						lst.remove( i );
					}
					// Removal shifts the next element into index i, so i is stepped back to avoid
					// skipping it.
					i--;

					// [2.2] キャッチ判定ルーチン-リンゴ
					if( apl.isApple( ) )
					{
						// ポイント加算
						bsk.addPoints(  2 );
						
						// リンゴの個数加算
						bsk.incNumApples( );
					}

					// [2.3] キャッチ判定ルーチン-蜂
					else
					{
						// ポイント半減
						bsk.cutInHalfPoints( );
					}
				}
				
			}

			// [3] リンゴが地面をくぐったかどうか判定するルーチン　
			for( int i=0; i<lst.size( ); i++ )
			{
				Apple apl = lst.get( i );
				double y  = apl.getY( );
				double iconH = apl.getIconHeight( );
				// An object counts as gone once its centre is more than half its height below the
				// 330 px bottom edge, so its whole image is off-screen.
				if( y  > cv.getHeight( ) + iconH/2 )
				{
					// リンゴの場合 : 落とした数を加算
					// それ以外 (蜂) : 非加算
					if( apl.isApple( ) ) countMiss++;
					
					// ライフが0になったかどうか判定
					if( countMiss  == life )
					{
						mode =2; // ゲームオーバー
						cancel( );
					}

					// リンゴの消滅
					synchronized( lst )
					{
						lst.remove( i );
					}
					i--;
				}

			} 


			// [4] 画面内の最上部のオブジェクトy座標検索
			double top = 0;
			// top stays 0 unless some object is above the canvas, in which case it becomes the
			// most negative y.
			for( int i=0; i<lst.size( ); i++ )
			{
				double y  = lst.get( i ).getY( );
				if( y <top ) top = y;
			}

			// [5] リンゴの生成 & 追加 
			for( int j=lst.size( ); j<frameApples; j++ )
			{
				/*
				  [5.1] 発生方法一 ...
				  [5.2] 本物のリンゴ(=true)もどきか
				  [5.3] 落下速度 : v = v0 + 0.2*getPoints( )/20
				  [5.4] リンゴ追加
				*/
				// 5.1 発生位置は最上部のさらに上 (追加ごとに上へずらす)
				double x = 25 + Math.random()*( cv.getWidth( )-50 );				
				// Each spawn goes a further 165 px (330/2) above top; with an empty list the two
				// spawns land at -165 and -330. x falls between 25 and 475.
				top -= cv.getHeight( )/frameApples;
				double y	= top;

				// 5.2 本物のリンゴ(=true)もどきか(80%)
				boolean isap = Math.random( ) <0.8;

				// 5.3 落下速度
				double spd  = 1.0 + 0.2*bsk.getPoints( )/ 20;

				// 5.4 リンゴ追加
				synchronized( lst )
				{
					if( isap )
					{
						lst.add( new Apple( x, y, spd*150, true,
								    new Image( "Apple.png" ) ) );
					}
					else
					{
						lst.add( new Apple( x, y, spd*200, false,
								    new Image( "Bee.png" ) ) );
					}
				}
			}
			
			// [6] 描画. ただし、タイマーのスレッドから
			//     drawCanvas はできないので、回り道あり...
			//     Platform.runLater( ) とは、JavaFX の GUI　処理が
			//     存在するスレッドでrunを実行します。
			Platform.runLater( new DrawCanvas( ) );
		}
	}
	//************************************************************
	// main 処理
	//************************************************************
	public static void main( String args[] )
	{
		launch( args );
	}

}
