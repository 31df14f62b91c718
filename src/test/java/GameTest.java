/*
 * Drives the Assignment11_3 game on a real JavaFX stage and checks its private fields, such as
 * mode, lst, bsk and countMiss, through reflection. The toolkit is started once, and each test
 * gets a fresh game, stage and canvas. Every toolkit call goes through fx, which blocks until the
 * JavaFX thread has run it. Rather than waiting on the game's timer, tick builds the game's
 * animation task reflectively, forces mode 1 and runs one step on the calling thread. Because of
 * that, drop can first place items at exact coordinates.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GameTest
{
	private Assignment11_3 game;
	private Stage stage;
	private Canvas cv;

	@BeforeAll
	static void toolkit( ) throws Exception
	{
		// Platform.startup throws IllegalStateException when the toolkit is already running, so
		// the catch lets this setup run again without failing.
		try { Platform.startup( ( ) -> { } ); } catch( IllegalStateException started ) { }
		// Keeps the JavaFX runtime alive when no window is open, so later tests can still post
		// work to it.
		Platform.setImplicitExit( false );
	}

	// Runs r on the JavaFX thread and waits for it.
	static void fx( Runnable r ) throws Exception
	{
		CountDownLatch done = new CountDownLatch( 1 );
		// countDown sits in finally so an exception in r still releases the latch; that exception
		// is not rethrown here, and the assert fails only when nothing finishes within 10 seconds.
		Platform.runLater( ( ) -> { try { r.run( ); } finally { done.countDown( ); } } );
		assertTrue( done.await( 10, TimeUnit.SECONDS ) );
	}

	@BeforeEach
	void startGame( ) throws Exception
	{
		game = new Assignment11_3( );
		fx( ( ) -> { stage = new Stage( ); game.start( stage ); } );
		// Reads stage after the latch, which makes the assignment inside the lambda visible here;
		// this expects the scene root to be a VBox whose first child is the canvas.
		cv = (Canvas)( (VBox)stage.getScene( ).getRoot( ) ).getChildren( ).get( 0 );
	}

	Object get( String name ) throws Exception
	{
		// getDeclaredField throws NoSuchFieldException when the name doesn't match a field
		// declared on Assignment11_3.
		Field f = Assignment11_3.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( game );
	}

	void set( String name, Object value ) throws Exception
	{
		Field f = Assignment11_3.class.getDeclaredField( name );
		f.setAccessible( true );
		f.set( game, value );
	}

	@SuppressWarnings( "unchecked" )
	ArrayList<Apple> lst( ) throws Exception { return (ArrayList<Apple>)get( "lst" ); }
	Basket bsk( ) throws Exception { return (Basket)get( "bsk" ); }

	static MouseEvent event( EventType<MouseEvent> type, double x )
	{
		// Only the primary button is down, with no modifier keys and a null pick result; y is
		// fixed at 100 and only x varies.
		return new MouseEvent( type, x, 100, x, 100, MouseButton.PRIMARY, 1,
				       false, false, false, false, true, false, false,
				       false, false, false, null );
	}

	void mouse( EventType<MouseEvent> type, double x ) throws Exception
	{
		MouseEvent e = event( type, x );
		fx( ( ) -> Event.fireEvent( cv, e ) );
	}

	// One step of the game's own animation task, run here instead of on its timer.
	TimerTask tick( ) throws Exception
	{
		// MyAnimation is a non-static inner class, so its constructor takes the enclosing game as
		// its parameter.
		Constructor<?> c = Class.forName( "Assignment11_3$MyAnimation" ).getDeclaredConstructor( Assignment11_3.class );
		c.setAccessible( true );
		TimerTask task = (TimerTask)c.newInstance( game );
		set( "mode", 1 );
		task.run( );
		// Returned so callers can run more steps on the same task or check that it was cancelled.
		return task;
	}

	Apple drop( double x, double y, boolean isApple ) throws Exception
	{
		Apple a = new Apple( x, y, isApple ? 150 : 200, isApple, new Image( isApple ? "Apple.png" : "Bee.png" ) );
		lst( ).add( a );
		return a;
	}

	@Test
	void startShowsTheStartScreen( ) throws Exception
	{
		assertEquals( "リンゴキャッチ", stage.getTitle( ) );
		assertEquals( 500, cv.getWidth( ) );
		assertEquals( 330, cv.getHeight( ) );
		assertEquals( 0, get( "mode" ) );
		assertTrue( lst( ).isEmpty( ) );
		assertEquals( 250, bsk( ).getX( ) );
		assertEquals( 290, bsk( ).getY( ) );
	}

	@Test
	void basketFollowsTheMouse( ) throws Exception
	{
		mouse( MouseEvent.MOUSE_MOVED, 120 );
		assertEquals( 120, bsk( ).getX( ) );
		assertEquals( 290, bsk( ).getY( ) );

		// The mouse keeps moving while the game's ticks remove and add apples on another thread.
		TimerTask task = tick( );
		ArrayList<Apple> apples = lst( );
		CountDownLatch moving = new CountDownLatch( 1 );
		Thread ticks = new Thread( ( ) ->
		{
			// Each pass pushes the first item to y 400, beyond the 341 that counts as a miss, so
			// every step changes the list while the events arrive.
			while( moving.getCount( ) > 0 ) { apples.get( 0 ).setY( 400 ); task.run( ); }
		} );
		// An array holds the exception because a lambda can only capture effectively final locals.
		Throwable[] thrown = new Throwable[1];
		ticks.start( );
		fx( ( ) ->
		{
			try { for( int n=0; n<20000; n++ ) Event.fireEvent( cv, event( MouseEvent.MOUSE_MOVED, 250 ) ); }
			catch( Throwable t ) { thrown[0] = t; }
			finally { moving.countDown( ); }
		} );
		// The tick thread stops once the latch is counted down in the finally above.
		ticks.join( );
		assertNull( thrown[0] );
	}

	@Test
	void clickStartsTheGameOnlyFromTheStartScreen( ) throws Exception
	{
		mouse( MouseEvent.MOUSE_CLICKED, 200 );
		assertEquals( 1, get( "mode" ) );
		// The sleeps let the game's real timer spawn a first item and move it down between the two
		// readings.
		Thread.sleep( 200 );
		Apple first = lst( ).get( 0 );
		double y = first.getY( );
		Thread.sleep( 200 );
		assertTrue( first.getY( ) > y );

		startGame( );
		set( "mode", 2 );
		mouse( MouseEvent.MOUSE_CLICKED, 200 );
		assertEquals( 2, get( "mode" ) );
		assertTrue( lst( ).isEmpty( ) );
	}

	@Test
	void catchingAppleAddsTwoAndBeeHalvesThePoints( ) throws Exception
	{
		// The basket starts at x 250, so an apple 29 pixels to its right is caught and one 31
		// pixels away is not.
		Apple apple = drop( 250 + 29, 289, true );
		Apple outside = drop( 250 + 31, 289, true );
		tick( );
		assertFalse( lst( ).contains( apple ) );
		assertTrue( lst( ).contains( outside ) );
		assertEquals( 2, bsk( ).getPoints( ) );
		assertEquals( 1, bsk( ).getNumApples( ) );

		// 2 plus 5 gives 7 points; the bee halves that to 3, so halving rounds down and leaves the
		// apple count as it was.
		bsk( ).addPoints( 5 );
		Apple bee = drop( 250, 290, false );
		tick( );
		assertFalse( lst( ).contains( bee ) );
		assertEquals( 3, bsk( ).getPoints( ) );
		assertEquals( 1, bsk( ).getNumApples( ) );
	}

	@Test
	void missedApplesCountAndTheFourthEndsTheGame( ) throws Exception
	{
		// A y of 341 counts as a miss and 340 does not; both items at 341 are removed, yet
		// countMiss only goes to 1.
		Apple apple = drop( 100, 341, true );
		Apple bee = drop( 200, 341, false );
		Apple still = drop( 300, 340, true );
		tick( );
		assertFalse( lst( ).contains( apple ) );
		assertFalse( lst( ).contains( bee ) );
		assertTrue( lst( ).contains( still ) );
		assertEquals( 1, get( "countMiss" ) );
		assertEquals( 1, get( "mode" ) );

		set( "countMiss", 3 );
		drop( 100, 341, true );
		TimerTask task = tick( );
		assertEquals( 2, get( "mode" ) );
		// A cancelled task can't be scheduled again.
		assertThrows( IllegalStateException.class, ( ) -> new Timer( "check", true ).schedule( task, 1000 ) );
	}

	@Test
	void gameTimerDoesNotKeepTheProgramAlive( ) throws Exception
	{
		mouse( MouseEvent.MOUSE_CLICKED, 200 );
		// Threads of java.util.Timer are named "Timer-" plus a number by default, which picks out
		// the timer that the click started.
		List<Thread> timers = Thread.getAllStackTraces( ).keySet( ).stream( )
			.filter( t -> t.getName( ).startsWith( "Timer-" ) ).toList( );
		assertFalse( timers.isEmpty( ) );
		for( Thread t : timers ) assertTrue( t.isDaemon( ), t.getName( ) );
	}

	@Test
	void basketRules( )
	{
		Image[] icons = new Image[6];
		// Each icon gets its own size, 10+i by 20+i, so the reported width and height show which
		// icon is current.
		for( int i=0; i<6; i++ ) icons[i] = new WritableImage( 10+i, 20+i );
		Basket b = new Basket( 0, 0, icons );
		// Subtracting from zero leaves 0 points.
		b.addPoints( -4 );
		assertEquals( 0, b.getPoints( ) );
		for( int n=0; n<7; n++ )
		{
			// The icon follows the count of caught apples and stays on the sixth from five apples
			// on.
			int ic = Math.min( n, 5 );
			assertSame( icons[ic], b.getIcon( ) );
			assertEquals( 10+ic, b.getIconWidth( ) );
			assertEquals( 20+ic, b.getIconHeight( ) );
			b.incNumApples( );
		}
	}

	@Test
	void appleKeepsItsLastPosition( )
	{
		Apple a = new Apple( 1, 2, 150, true, null );
		a.setX( 5 );
		a.setY( 7 );
		// getBX and getBY still return the constructor's position after setX and setY.
		assertEquals( 1, a.getBX( ) );
		assertEquals( 2, a.getBY( ) );
		assertEquals( 5, a.getX( ) );
		assertEquals( 7, a.getY( ) );
	}
}
