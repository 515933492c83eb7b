/*
 * Runs a full-screen MIDP canvas that shows a shell of demos and a purchase catalog. It reads
 * catalog and demo entries from application properties and loads images and localized text for
 * them. It then drives a state machine of screens: sound prompt, two timed screens, demo carousel,
 * catalog list, item details, upsell, options and about. run() throttles frames to a configured
 * delay, advances the timed screens and repaints; paint() draws the current screenState;
 * keyPressed() moves the selection and calls setScreen, through which all screen changes pass.
 * Draw helpers also record touch targets into hitRegions while recordRegions is set, and startDemo
 * disposes shell data before a demo game takes over. loadCatalog must have run before any paint,
 * because drawing dereferences the images, font and strings it sets.
 */
package shell;

import app.lib.core.game.SecondDemoGame;
import app.resource.TextResource;
import app.core.FrameSprite;
import app.lib.ui.sprite.ThirdDemoGame;

import games.first.core.main.FirstDemoGame;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DemoCanvas extends Canvas implements Runnable
{
	/**
	 * Screen identifiers held in screenState, previousScreen and lastScreen and passed to
	 * setScreen; the numbering has gaps, and only these values are handled by paint and
	 * keyPressed.
	 */
	private static final int SCREEN_LANGUAGE = 0;
	private static final int SCREEN_SOUND_PROMPT = 1;
	private static final int SCREEN_SPLASH = 2;
	private static final int SCREEN_DEMO = 3;
	private static final int SCREEN_CATALOG = 6;
	private static final int SCREEN_DETAILS = 7;
	private static final int SCREEN_GAME = 8;
	private static final int SCREEN_DEMO_UPSELL = 9;
	private static final int SCREEN_OPTIONS = 10;
	private static final int SCREEN_ABOUT = 11;
	private static final int SCREEN_O2 = 13;

	/**
	 * Raw negative key codes as delivered to keyPressed; the class compares them directly and
	 * never maps keys through getGameAction.
	 */
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_LEFT = -3;
	private static final int KEY_RIGHT = -4;
	private static final int KEY_FIRE = -5;
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Values of catalogSubMode on the details screen: 0 draws the splash image and 1 draws the
	 * wrapped description text. paint also handles an unnamed mode 2 that draws the screen image,
	 * and the left soft key cycles 0, 1, 2.
	 */
	private static final int CATALOG_DETAILS = 0;
	private static final int CATALOG_SCREENSHOTS = 1;

	/**
	 * Action codes stored in optionActions; OPTION_ABOUT equals SCREEN_ABOUT, so the chosen action
	 * can be passed straight to setScreen to open the about page.
	 */
	private static final int OPTION_SOUND = 1;
	private static final int OPTION_ABOUT = SCREEN_ABOUT;

	// ************************************************************************
	// Cached images
	// ************************************************************************

	private Image shadowImage;
	/**
	 * Soft-key bar drawn along the bottom edge; 320 minus its height is the bottom limit used by
	 * almost every screen layout.
	 */
	private Image skBar;
	private Image vanityBar;
	private Image carouselHolder;
	private long stateStartTime;
	private Image settingsSelIcon;
	private Image settingsUnselIcon;
	private Image catalogSelIcon;
	private Image catalogUnselIcon;
	private Image eaLogo;
	private Image buttonTandem;
	private Image o2Image;
	private Image iconShadow;

	private Image soundOnSelIcon;
	private Image soundOffSelIcon;
	private Image soundOnUnselIcon;
	private Image soundOffUnselIcon;

	private Image aboutSelIcon;
	private Image aboutUnselIcon;

	// lists of banner, splash, screenshot to map to catalog items
	private Image demoSelImages[];
	private Image demoUnselImages[];

	/**
	 * Per-catalog-item images, all sized to the number of Catalog-N-BuyUri properties, so index i
	 * refers to the same item in every array and to resource folder game(i+1).
	 */
	private Image catalogBannerSmall[];
	private Image catalogBannerLarge[];
	private Image catalogSplashes[];
	private Image catalogScreens[];

	// text loaded from file, mapping to catalog
	private String demoBuyUris[];
	private String demoDescriptions[];

	/**
	 * Catalog purchase links, titles and descriptions, indexed like catalogBannerSmall; titles and
	 * descriptions come from each item's details.txt.
	 */
	private String catalogBuyUris[];
	private String catalogTitles[];
	private String catalogDescriptions[];

	private BitmapFont fontRenderer;

	/**
	 * Arrow sprites each hold two frames; frame 1 is the pressed look, chosen either by
	 * setFrame(1) on a key press or by drawArrowKey passing an effect index.
	 */
	private FrameSprite arrowUpSprite;
	private FrameSprite arrowDownSprite;
	private FrameSprite arrowLeftSprite;
	private FrameSprite arrowRightSprite;
	private FrameSprite pulseSprite;
	private FrameSprite shrinkSprite;

	// ************************************************************************
	// State
	// ************************************************************************

	private boolean transitionPending = false;

	/**
	 * True when data is unloaded and the DemoCanvas is no longer running.
	 */
	private boolean disposed = false;

	/**
	 * When true, paint first fills the whole 240x320 area with black; most screens set it again
	 * every frame, so they are redrawn from a clear background.
	 */
	private boolean needsRepaint = true;
	/**
	 * ViewConfig entries recorded by the draw helpers during the current recording pass; paint
	 * compares its size to each screen's expected total.
	 */
	private Vector hitRegions = new Vector( 10 );
	private long startTime;

	/**
	 * Focus on the current screen: on the demo screen 0 is the demo tile, 1 the catalog icon and 2
	 * the settings icon; on the catalog it is the list item, on details 0 is play and 1 is buy,
	 * and on options it is the option index.
	 */
	private int selectedIndex = 0;
	private int selectedDemo = 0;
	/**
	 * Key seen by the last keyPressed on the demo or details screen; paint uses it once to trigger
	 * the pressed arrow look and then resets it to 0.
	 */
	private int lastKeyCode = 0;
	private int catalogSubMode = CATALOG_DETAILS;
	/**
	 * Flat pairs of 1-based numbers, demo then catalog item, parsed from Catalog-Demo-Map; for
	 * example "1,3,2,1" maps demo 1 to item 3 and demo 2 to item 1.
	 */
	private int[] demoCatalogMap = null;
	/**
	 * Screen that was showing before the latest setScreen call; the details screen uses it to
	 * decide where its back key returns.
	 */
	private int previousScreen = -1;
	/**
	 * Set each frame the upsell screen is painted; once set, the details screen hides its play
	 * button and the catalog's right soft key prompts to exit instead of returning to the demos.
	 */
	private boolean demoLocked = false;
	private int screenState = SCREEN_LANGUAGE;
	/**
	 * When not -1, the next non-game setScreen goes to this screen instead of the requested one
	 * and then clears it.
	 */
	private int lastScreen = -1;
	/**
	 * Catalog index shown on the details screen; before startDemo it is overwritten with the
	 * mapped demo index, which the upsell screen then uses to index the demo arrays.
	 */
	private int selectedCatalogItem = 0;

	/**
	 * True when the current draw should be converted into hit regions.
	 */
	private boolean recordRegions = true;
	/**
	 * When true, paint leaves recordRegions on at the end of the frame, so regions are recorded
	 * again next frame; the details screen and any shown message box set it.
	 */
	private boolean keepRegions = false;
	/**
	 * Application version string, substituted into the about text.
	 */
	private String version;

	// ************************************************************************
	// UI Regions (hit tests)
	// ************************************************************************

	private HitRegion upArrowRegion = new HitRegion( "Up Arrow Region", 0 );
	private HitRegion downArrowRegion = new HitRegion( "Down Arrow Region", 0 );
	private HitRegion leftArrowRegion = new HitRegion( "Left Arrow Region", 0 );
	private HitRegion rightArrowRegion = new HitRegion( "Right Arrow Region", 0 );
	private HitRegion catalogIconRegionContainer = new HitRegion( "Catalog Icon", 1 );
	private HitRegion optionsIconRegionContainer = new HitRegion( "Options Icon", 2 );
	private HitRegion rightSoftKeyRegion = new HitRegion( "rightSoftKey", 999 );
	private HitRegion leftSoftKeyRegion = new HitRegion( "leftSoftKey", 998 );

	/**
	 * Filled by loadImages, with every entry pointing to the single demoGameRegion.
	 */
	private HitRegion demoRegions[];

	private HitRegion catalogItemRegion = new HitRegion( "Catalog Item", 0 );

	/**
	 * The number combined with HitRegion.RELATIVE matches each row's distance from the selected
	 * banner: paint gives catalogItemAbove1 to the row directly above the holder and
	 * catalogItemBelow1 to the row directly below.
	 */
	private HitRegion catalogItemAbove1 = new HitRegion( "Catalog Item one above", HitRegion.RELATIVE | HitRegion.ABOVE | 1 );
	private HitRegion catalogItemAbove2 = new HitRegion( "Catalog Item two above", HitRegion.RELATIVE | HitRegion.ABOVE | 2 );
	private HitRegion catalogItemAbove3 = new HitRegion( "Catalog Item three above", HitRegion.RELATIVE | HitRegion.ABOVE | 3 );
	private HitRegion catalogItemAbove4 = new HitRegion( "Catalog Item four above", HitRegion.RELATIVE | HitRegion.ABOVE | 4 );

	private HitRegion catalogItemBelow1 = new HitRegion( "Catalog Item one below", HitRegion.RELATIVE | 1 );
	private HitRegion catalogItemBelow2 = new HitRegion( "Catalog Item two below", HitRegion.RELATIVE | 2 );
	private HitRegion catalogItemBelow3 = new HitRegion( "Catalog Item three below", HitRegion.RELATIVE | 3 );
	private HitRegion catalogItemBelow4 = new HitRegion( "Catalog Item four below", HitRegion.RELATIVE | 4 );

	/**
	 * Relative targets for the two detail buttons; catalogPlayRegion is only recorded when a play
	 * button is drawn.
	 */
	private HitRegion catalogBuyRegion = new HitRegion( "Catalog Buy Button", HitRegion.RELATIVE | 1 );
	private HitRegion catalogPlayRegion = new HitRegion( "Catalog Play Button", HitRegion.RELATIVE | 2 );

	private HitRegion catalogSplashRegion = new HitRegion( "Catalog Purchase Splash", 0 );

	private HitRegion buyAppRegion = new HitRegion( "Buy App Button", 0 );
	private HitRegion exploreRegion = new HitRegion( "Explore Button", 1 );

	private HitRegion demoGameRegion = new HitRegion( "Demo Game Region", 0 );

	// ************************************************************************
	// Options and about
	// ************************************************************************

	private Image[] optionIcons;
	/**
	 * Parallel arrays indexed by option position, each sized aboutOptionIndex + 1 by
	 * loadOptionIndex creation in loadOptionIcons.
	 */
	private HitRegion[] optionRegions;
	private int[] optionActions;
	private int[] optionTextIds;

	/**
	 * Wrapped about text, the index of its first visible line, and how many lines fit; the last
	 * value is recomputed on each about frame.
	 */
	private String[] aboutLines;
	private int aboutScrollOffset = 0;
	private int aboutVisibleLines;

	/**
	 * Static initializers run in textual order, so optionCounter++ gives soundOptionIndex 0 and
	 * leaves 1 for aboutOptionIndex: two options in total.
	 */
	private static int optionCounter = 0;
	private static int soundOptionIndex = optionCounter++;
	private static int aboutOptionIndex = optionCounter;

	// ************************************************************************
	// Languages
	// ************************************************************************

	private TextResource strings;
	/**
	 * Selects the language file in loadStrings and is also the line offset used in every
	 * details.txt.
	 */
	private int languageIndex = 0;
	/**
	 * When non-null, the demo, catalog, details and upsell screens draw this text in an overlay
	 * box and the soft keys change meaning; it is set only through setErrorMessage.
	 */
	private String errorMessage = null;
	private String footerText;
	/**
	 * Purchase confirmation progress on the details and upsell screens: 1 shows the first message,
	 * 2 the second, and a third confirm opens the purchase link.
	 */
	private int confirmStep = 0;

	/**
	 * Start of the last loop iteration and the minimum time between iterations, read from the
	 * Delay-per-paint property.
	 */
	private long lastPaintTime = 0L;
	private int frameDelayMs;

	// ************************************************************************
	// Arrow key effects
	// ************************************************************************

	private long pulseTimestamp = -1L;
	private int arrowPulseState = 0;
	private boolean pulseRising = true;

	/**
	 * Last arrow key drawn as pressed and when; drawArrowKey keeps the pressed frame for 300 ms
	 * after that time.
	 */
	private long pressTime = -1L;
	private long pressedKey = -1L;

	// ticker scrolling
	private int marqueeOffset = 0;
	private long marqueeTime = 0L;
	private boolean marqueeReverse = false;
	private boolean marqueeWaiting = false;

	// ************************************************************************
	// Constructor
	// ************************************************************************

	DemoCanvas()
	{
		// determine the frame rate delay
		String delayStr = ((MIDlet) DemoShell.instance).getAppProperty( "Delay-per-paint" );
		try
		{
			frameDelayMs = Integer.parseInt( delayStr );
		}
		catch ( Exception e )
		{
			frameDelayMs = 100;
		}

		version = ((MIDlet) DemoShell.instance).getAppProperty( "MIDlet-Version" );

		// Full-screen mode gives the canvas the whole display, matching the fixed 240x320
		// coordinates used by all the drawing code.
		setFullScreenMode( true );
		// Loads everything paint needs and leaves the canvas on the sound prompt;
		// DemoShell.instance must already be set, since loading reads application properties
		// through it.
		loadCatalog( true );
	}

	// ************************************************************************
	// Loading and Reset.
	// ************************************************************************

	/**
	 * Releases the shell's data before a demo game takes over.
	 */
	private void dispose()
	{
		// Set first, so the draw paths that check disposed stop using the images and strings
		// cleared below.
		disposed = true;
		releaseCatalogText();
		releaseImages();
		fontRenderer = null;
		releaseDescriptions();
		footerText = null;
		strings = null;
	}

	private void releaseCatalogText()
	{
		catalogBuyUris = null;
		catalogTitles = null;
	}

	/**
	 * Drops every shell image and sprite so they can be collected before a demo game starts;
	 * loadCatalog recreates all of them.
	 */
	private void releaseImages()
	{
		shadowImage = null;
		skBar = null;
		vanityBar = null;
		settingsSelIcon = null;
		settingsUnselIcon = null;
		eaLogo = null;
		catalogSelIcon = null;
		catalogUnselIcon = null;
		buttonTandem = null;
		o2Image = null;
		iconShadow = null;
		demoSelImages = null;
		demoUnselImages = null;
		carouselHolder = null;
		arrowUpSprite = null;
		arrowDownSprite = null;
		arrowLeftSprite = null;
		arrowRightSprite = null;
		catalogBannerSmall = null;
		catalogBannerLarge = null;
		catalogSplashes = null;
		catalogScreens = null;
		pulseSprite = null;
		shrinkSprite = null;
	}

	private void releaseDescriptions()
	{
		catalogTitles = null;
		demoDescriptions = null;
	}

	// *******************************************************************************************
	// Catalog Management
	// *******************************************************************************************

	public final void loadCatalog(boolean previouslyRecorded)
	{
		System.out.println("load");
		disposed = false;
		Vector catalogBuyUriVector = new Vector( 20 );

		// Properties are numbered from 1 and reading stops at the first missing or empty value, so
		// a gap ends the list; with Catalog-1, -2 and -4 set, only two items are loaded.
		int count = 1;
		String buyUri = ((MIDlet) DemoShell.instance).getAppProperty( replaceIndexPlaceholder( "Catalog-?-BuyUri", "?", count ) );
		while ( buyUri != null && !buyUri.equals( "" ))
		{
			catalogBuyUriVector.addElement( buyUri );
			++count;
			buyUri = ((MIDlet) DemoShell.instance).getAppProperty( replaceIndexPlaceholder( "Catalog-?-BuyUri", "?", count ));
		}

		// All catalog arrays share this length; loadImages and loadDetails rely on it when they
		// fill them by index.
		catalogBuyUris = new String[ catalogBuyUriVector.size() ];
		catalogTitles = new String[ catalogBuyUriVector.size() ];
		catalogDescriptions = new String[ catalogBuyUriVector.size() ];

		for ( int i = 0; i < catalogBuyUris.length; i++ )
		{
			catalogBuyUris[ i ] = (String) catalogBuyUriVector.elementAt( i );
		}

		catalogBannerSmall = new Image[ catalogBuyUriVector.size() ];
		catalogBannerLarge = new Image[ catalogBuyUriVector.size() ];
		catalogSplashes = new Image[ catalogBuyUriVector.size() ];
		catalogScreens = new Image[ catalogBuyUriVector.size() ];

		Vector demoBuyUriVector = new Vector( 6 );

		count = 1;
		buyUri = ((MIDlet) DemoShell.instance).getAppProperty( replaceIndexPlaceholder( "Demo-?-BuyUri", "?", count ) );
		// Same numbered scan as for the catalog, using Demo-N-BuyUri keys.
		while ( buyUri != null && !buyUri.equals( "" ))
		{
			demoBuyUriVector.addElement( buyUri );
			++count;
			buyUri = ((MIDlet) DemoShell.instance).getAppProperty( replaceIndexPlaceholder( "Demo-?-BuyUri", "?", count ));
		}

		demoBuyUris = new String[ demoBuyUriVector.size() ];
		demoDescriptions = new String[ demoBuyUriVector.size() ];

		for ( int i = 0; i < demoBuyUris.length; i++ )
		{
			demoBuyUris[ i ] = (String) demoBuyUriVector.elementAt( i );
		}

		demoSelImages = new Image[ demoBuyUriVector.size() ];
		demoUnselImages = new Image[ demoBuyUriVector.size() ];
		demoRegions = new HitRegion[ demoBuyUriVector.size() ];

		// parseIntList returns null when the property is missing or malformed, leaving
		// demoCatalogMap null.
		demoCatalogMap = parseIntList( ((MIDlet) DemoShell.instance).getAppProperty( "Catalog-Demo-Map" ), "," );

		// These steps must follow the array creation above: loadImages fills the arrays by their
		// lengths, and loadDetails iterates over catalogTitles and demoDescriptions.
		loadImages();
		loadOptionIcons();

		fontRenderer = new BitmapFont( "/Calibri_Bold_12_white.png", "/Calibri_Bold_12.fhr" );

		loadStrings( languageIndex );
		loadDetails( languageIndex );

		// Assigned directly rather than through setScreen, so previousScreen, selection and region
		// recording keep their current values.
		screenState = SCREEN_SOUND_PROMPT;
		String params[] = new String[ 2 ];
		params[ 0 ] = strings.getLine( 14 );
		params[ 1 ] = strings.getLine( 12 );
		footerText = TextResource.replaceParams( strings.getLine( 16 ), params );
		StringBuffer sb = new StringBuffer();
		sb.append( strings.getLine( 3 ));
		sb.append( "\n" );
		sb.append( strings.getLine( 10 ));
		sb.toString();
	}

	private void loadOptionIcons()
	{
		// With the static indices above this is 2: sound and about.
		int count = aboutOptionIndex + 1;
		optionIcons = new Image[ count ];
		optionActions = new int[ count ];
		optionRegions = new HitRegion[ count ];
		optionTextIds = new int[ count ];
		// One try covers all icon loads, so if an image fails the later ones and their text ids
		// stay unset.
		try
		{
			optionActions[ soundOptionIndex ] = OPTION_SOUND;
			// Initial label line for the sound option; the sound prompt replaces it with 25 or 6
			// depending on the answer.
			optionTextIds[ soundOptionIndex ] = 11;
			soundOnSelIcon = Image.createImage( "/op-sound-on-sel.png" );
			soundOffSelIcon = Image.createImage( "/op-sound-off-sel.png" );
			soundOnUnselIcon = Image.createImage( "/op-sound-on-unsel.png" );
			soundOffUnselIcon = Image.createImage( "/op-sound-off-unsel.png" );
			optionIcons[ soundOptionIndex ] = soundOnUnselIcon;

			optionTextIds[ aboutOptionIndex ] = 1;
			optionActions[ aboutOptionIndex ] = OPTION_ABOUT;
			aboutSelIcon = Image.createImage( "/op-about-sel.png" );
			aboutUnselIcon = Image.createImage( "/op-about-unsel.png" );
			optionIcons[ aboutOptionIndex ] = aboutUnselIcon;
		}
		catch ( Exception e )
		{
		}

		// Regions are created outside the try so the options screen always has one per option;
		// each region's number is its option index.
		for ( int i = 0; i < count; i++ )
		{
			optionRegions[ i ] = new HitRegion( "Option menu " + i, i );
		}
	}

	private void loadDetails(int languageIndex)
	{
		for ( int i = 0; i < catalogTitles.length; i++ )
		{
			byte[] detailsData;
			// Folder numbers are 1-based, so item 0 reads /catalogImages/game1/details.txt.
			InputStream is = getClass().getResourceAsStream( replaceIndexPlaceholder( "/catalogImages/game?/details.txt", "?", i + 1 ));
			// When readAll yields null, the entry keeps its previous value, which is null on the
			// first load.
			if ( ( detailsData = TextResource.readAll( is )) != null )
			{
				String[] parts = null;
				try
				{
					parts = TextResource.split( new String( detailsData ), "\r\n" );
				}
				catch ( Exception e )
				{
				}
				catalogTitles[ i ] = parts[ languageIndex ];
				catalogDescriptions[ i ] = parts[ languageIndex + 1 ];
			}
		}

		for ( int i = 0; i < demoDescriptions.length; i++ )
		{
			byte[] detailsData;
			InputStream is = getClass().getResourceAsStream( replaceIndexPlaceholder( "/demo?/details.txt", "?", i + 1 ));
			if ( ( detailsData = TextResource.readAll( is )) != null )
			{
				final String[] parts = TextResource.split( new String( detailsData ), "\r\n" );
				demoDescriptions[ i ] = parts[ languageIndex ];
			}
		}
	}

	/**
	 * Converts a 0-based demo index to the 1-based number in the map, scans the even positions for
	 * it and returns the paired catalog number minus one; the last matching pair wins. With map
	 * {1,3,2,1}, demo 1 becomes 2, matches the pair (2,1) and returns catalog index 0. With no
	 * match it returns -2.
	 */
	private int demoToCatalogIndex(int demoIndex){
		demoIndex++;
		int catalogIndex=-1;
		for(int i=0;i<demoCatalogMap.length;i+=2){
			if(demoCatalogMap[i]==demoIndex){
				catalogIndex=demoCatalogMap[i+1];
			}
		}
		return catalogIndex-1;
	}

	/**
	 * Reverse lookup over the odd positions; with map {1,3,2,1}, catalog index 2 becomes 3,
	 * matches (1,3) and returns demo 0. With no match it returns -2, so callers test for >= 0.
	 */
	private int catalogToDemoIndex(int catalogIndex){
		catalogIndex++;
		int demoIndex=-1;
		for(int i=1;i<demoCatalogMap.length;i+=2){
			if(demoCatalogMap[i]==catalogIndex){
				demoIndex=demoCatalogMap[i-1];
			}
		}
		return demoIndex-1;
	}

	/**
	 * Splits src at each occurrence of splitter and parses every part as an int; for example
	 * "1,3,2,1" gives {1,3,2,1}. The scan advances by index + 1, so a single-character splitter is
	 * expected. Any part that is not a plain integer, including spaces or an empty part from a
	 * trailing comma, makes the whole result null.
	 */
	private static int[] parseIntList(final String src, final String splitter)
	{
		if ( src == null )
		{
			System.out.println("FATAL ERROR: couldn't map demos to the catalog.");
			return null;
		}
		if ( splitter == null )
		{
			System.out.println("FATAL ERROR: couldn't map demos to the catalog.");
			return null;
		}

		// gather
		Vector parts = new Vector();

		int result[];
		try
		{
			String tempStr = src;
			int index;
			while (( index = tempStr.indexOf( splitter )) != -1 )
			{
				parts.addElement( tempStr.substring( 0, index ));
				tempStr = tempStr.substring( index + 1 );
			}
			parts.addElement( tempStr );

			// convert to int[]
			result = new int[ parts.size() ];
			for ( int i = 0; i < parts.size(); i++ )
			{
				result[ i ] = Integer.parseInt(( String )parts.elementAt( i ));
			}
		}
		catch ( Exception ex )
		{
			result = null;
			System.out.println("FATAL ERROR: couldn't map demos to the catalog.");
		}

		return result;
	}

	// ************************************************************************
	// Image loading
	// ************************************************************************

	private void loadImages()
	{
		try
		{
			shadowImage = Image.createImage( "/EA_shadow.png" );
			skBar = Image.createImage( "/mp-skbar.png" );
			vanityBar = Image.createImage( "/vanitybar.png" );
			settingsSelIcon = Image.createImage( "/mp-settings-sel.png" );
			settingsUnselIcon = Image.createImage( "/mp-settings-unsel.png" );
			catalogSelIcon = Image.createImage( "/mp-cat-sel.png" );
			catalogUnselIcon = Image.createImage( "/mp-cat-unsel.png" );
			eaLogo = Image.createImage( "/mp-ea.png" );
			buttonTandem = Image.createImage( "/pp-button-tandem.png" );
			o2Image = Image.createImage( "/o2.png" );
			iconShadow = Image.createImage( "/iconShadow.png" );
			carouselHolder = Image.createImage( "/cp-carousel-holder.png" );

			// nav arrows
			Image arrowSheet = Image.createImage( "/arrowu.png" );
			// Each arrow sheet holds two equal frames side by side, so the frame width is half the
			// sheet width.
			arrowUpSprite = new FrameSprite( arrowSheet, 2, arrowSheet.getWidth() / 2, arrowSheet.getHeight() );
			arrowSheet = Image.createImage( "/arrowd.png" );
			arrowDownSprite = new FrameSprite( arrowSheet, 2, arrowSheet.getWidth() / 2, arrowSheet.getHeight() );
			arrowSheet = Image.createImage( "/arrowl.png" );
			arrowLeftSprite = new FrameSprite( arrowSheet, 2, arrowSheet.getWidth() / 2, arrowSheet.getHeight() );
			arrowSheet = Image.createImage( "/arrowr.png" );
			arrowRightSprite = new FrameSprite( arrowSheet, 2, arrowSheet.getWidth() / 2, arrowSheet.getHeight() );

			// arrow effects
			arrowSheet = Image.createImage( "/largePulse.png" );
			pulseSprite = new FrameSprite( arrowSheet, 3, arrowSheet.getWidth() / 3, arrowSheet.getHeight() );
			// The pulse sequence has 11 steps and loops; paint advances it once per splash frame
			// and only draws it when getImage() returns an image.
			int pulseSequence[] = new int[]{-1, 0, 0, 1, 1, 2, 2, -1, -1, -1, -1};
			pulseSprite.setSequence( pulseSequence );
			pulseSprite.setLooping( true );

			// Shrink (splash/title) anim
			arrowSheet = Image.createImage( "/ea_shrink_animation.png" );
			// Five-frame shrink animation played once by drawTransition; it does not loop, so
			// isRunning eventually turns false and ends the transition.
			shrinkSprite = new FrameSprite( arrowSheet, 5, arrowSheet.getWidth() / 5, arrowSheet.getHeight() );
			int shrinkSeq[] = new int[]{0, 1, 1, 2, 2, 3, 3, 4, 4};
			shrinkSprite.setSequence( shrinkSeq );
			shrinkSprite.setLooping( false );

			// load catalog images
			for ( int i = 0; i < catalogBannerSmall.length; i++ )
			{
				// Each item's four images come from its 1-based folder, game(i+1).
				catalogBannerSmall[ i ] = Image.createImage( replaceIndexPlaceholder( "/catalogImages/game?/banner_small.png", "?", i + 1 ));
				catalogBannerLarge[ i ] = Image.createImage( replaceIndexPlaceholder( "/catalogImages/game?/banner_large.png", "?", i + 1 ));
				catalogScreens[ i ] = Image.createImage( replaceIndexPlaceholder( "/catalogImages/game?/screen.png", "?", i + 1 ));
				catalogSplashes[ i ] = Image.createImage( replaceIndexPlaceholder( "/catalogImages/game?/splash.png", "?", i + 1 ));
			}

			// load demo icons
			for ( int i = 0; i < demoSelImages.length; i++ )
			{
				demoSelImages[ i ] = Image.createImage( replaceIndexPlaceholder( "/demo?/sel.png", "?", i + 1 ));
				demoUnselImages[ i ] = Image.createImage( replaceIndexPlaceholder( "/demo?/unsel.png", "?", i + 1 ));
				// All demo tiles share one region object, so a touch on any tile resolves to the
				// same target.
				demoRegions[ i ] = demoGameRegion;
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Indices 0 to 4 choose a language file, and any other value falls back to the English file.
	 */
	private void loadStrings(int languageIndex)
	{
		switch ( languageIndex )
		{
			case 0:
				strings = new TextResource( "/de.txt" );
				break;
			case 1:
				strings = new TextResource( "/en.txt" );
				break;
			case 2:
				strings = new TextResource( "/fr.txt" );
				break;
			case 3:
				strings = new TextResource( "/it.txt" );
				break;
			case 4:
				strings = new TextResource( "/es.txt" );
				break;
			default:
				strings = new TextResource( "/en.txt" );
				break;
		}

		String params[] = new String[ 2 ];
		params[ 0 ] = strings.getLine( 14 );
		params[ 1 ] = strings.getLine( 12 );
		// The footer is rebuilt here so that changing language also changes the confirmation
		// footer.
		footerText = TextResource.replaceParams( strings.getLine( 16 ), params );
		StringBuffer sb = new StringBuffer();
		sb.append( strings.getLine( 3 ));
		sb.append( "\n" );
		sb.append( strings.getLine( 10 ));
		sb.toString();
	}

	// ************************************************************************
	// Drawing
	// ************************************************************************

	/**
	 * Draw main loop
	 *
	 * @param graphics
	 */
	public final void paint( final Graphics graphics )
	{
		// Frame order: optional clear, transition shortcut, region bookkeeping, the current
		// screen's drawing, the soft keys, and finally switching region recording off unless a
		// screen asked to keep it.
		final long t = System.currentTimeMillis();
		final Graphics g = graphics;
		if ( needsRepaint )
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, 240, 320 );
			needsRepaint = false;
		}

		// The transition replaces the whole frame, skipping the screen and soft keys, and forces a
		// clear on the next frame.
		if ( transitionPending )
		{
			drawTransition( g );
			needsRepaint = true;
			return;
		}

		// a demo game owns the display
		if ( screenState == SCREEN_GAME )
		{
			return;
		}

		// stop recording hit regions once a screen has registered all of its regions
		switch ( screenState )
		{
			case SCREEN_DEMO:
				if ( hitRegions.size() == 7 )
				{
					keepRegions = false;
					recordRegions = false;
				}
				break;
			case SCREEN_CATALOG:
				if ( hitRegions.size() == 9 )
				{
					keepRegions = false;
					recordRegions = false;
				}
				break;
			case SCREEN_DETAILS:
				hitRegions.removeAllElements();
				keepRegions = true;
				recordRegions = true;
				break;
			case SCREEN_OPTIONS:
				if ( hitRegions.size() == 4 )
				{
					keepRegions = false;
					recordRegions = false;
				}
				break;
			case SCREEN_ABOUT:
				if ( hitRegions.size() == 3 )
				{
					keepRegions = false;
					recordRegions = false;
				}
				break;
			default:
				break;
		}

		switch ( screenState )
		{
			case SCREEN_LANGUAGE:
			{
				needsRepaint = true;
				// this build has no labels or images for the language menu
				int length = ((Object[]) null).length;
				int spacing = (320 - (length / 2 + length % 2) * (((Image) null).getHeight() + iconShadow.getHeight())) / (length + 1) + 15;
				skBar.getHeight();
				for ( int i = 0; i < ((Object[]) null).length; i++ )
				{
					drawTextButton( g, null, (240 - ((Image) null).getWidth()) / 2 - 40, i * spacing + ((Image) null).getHeight(), selectedIndex == i, null );
				}
			}
			break;

			case SCREEN_SOUND_PROMPT:
				// The prompt is centred between x 10 and 230 and placed at the vertical middle of
				// the screen.
				fontRenderer.drawString( g, strings.getLine( 19 ), 10, 230, (320 - fontRenderer.getHeight()) / 2, BitmapFont.ALIGN_CENTER );
				needsRepaint = true;
			break;

			case SCREEN_SPLASH:
			{
				needsRepaint = true;
				if ( !disposed )
				{
					// The logo sits at a quarter of the screen height; the pulse is centred on the
					// logo's vertical middle and horizontally on x 120.
					int y = drawSplashLogo( g );
					if ( pulseSprite != null )
					{
						int yPulse = y + shrinkSprite.getHeight() / 2 - pulseSprite.getHeight() / 2;
						if ( pulseSprite.getImage() != null )
						{
							g.drawImage( pulseSprite.getImage(), 120 - pulseSprite.getWidth() / 2, yPulse, 20 );
						}
						pulseSprite.advance();
					}
					// The splash screen has no touch targets.
					recordRegions = false;
				}
			}
			break;

			case SCREEN_DEMO:
			{
				needsRepaint = true;
				if ( !disposed )
				{
					// Layout: the selected tile is centred below the logo, the catalog icon 5 px
					// under the tile, the settings icon just above the soft-key bar at x 180, and
					// the arrows 5 px to either side of the tile, centred on its height.
					int startX = 120 - demoSelImages[0].getWidth() / 2;
					int startY = eaLogo.getHeight();
					int iconX = 120 - catalogSelIcon.getWidth() / 2;
					int iconY = startY + demoSelImages[0].getHeight() + 5;
					int settingsY = 320 - skBar.getHeight() - settingsSelIcon.getHeight();
					int leftArrowX = startX - arrowLeftSprite.getWidth() - 5;
					int rightArrowX = startX + demoSelImages[0].getWidth() + 5;
					int arrowY = startY + demoSelImages[0].getHeight() / 2 - arrowLeftSprite.getHeight() / 2;
					catalogSelIcon.getHeight();
					String tickerText;

					// Ticker text follows focus: the demo's own text when the tile has focus,
					// otherwise the label of the focused icon.
					switch ( selectedIndex )
					{
						case 0:
							tickerText = demoDescriptions[ selectedDemo ];
							break;
						case 1:
							tickerText = strings.getLine( 18 );
							break;
						case 2:
							tickerText = strings.getLine( 20 );
							break;
						default:
							tickerText = "";
							break;
					}

					if ( selectedIndex == 0 )
					{
						drawRegionImage( g, demoSelImages[ selectedDemo ], startX, startY, 1, -1, demoRegions[ selectedDemo ] );
					}
					else
					{
						drawRegionImage( g, demoUnselImages[ selectedDemo ], startX, startY, 1, -1, demoRegions[ selectedDemo ] );
					}

					fontRenderer.drawString( g, strings.getLine( 27 ), startX + 45, startX + 45, startY + 105, 0 );

					// Neighbouring tiles peek in at the edges: the next demo starts at x 230, and
					// the one two steps ahead ends at x 10, which with three demos is the previous
					// one.
					g.drawImage( demoUnselImages[ (selectedDemo + 1) % demoUnselImages.length ], 230, startY, 0 );
					g.drawImage( demoUnselImages[ (selectedDemo + 2) % demoUnselImages.length ], 10 - demoUnselImages[ (selectedDemo + 2) % demoUnselImages.length ].getWidth(), startY, 0 );
					if ( selectedIndex == 2 )
					{
						drawRegionImage( g, settingsSelIcon, 180, settingsY, 2, -1, optionsIconRegionContainer );
					}
					else
					{
						drawRegionImage( g, settingsUnselIcon, 180, settingsY, 2, -1, optionsIconRegionContainer );
					}
					if ( selectedIndex == 1 )
					{
						drawRegionImage( g, catalogSelIcon, iconX, iconY, 1, -1, catalogIconRegionContainer );
					}
					else
					{
						drawRegionImage( g, catalogUnselIcon, iconX, iconY, 1, -1, catalogIconRegionContainer );
					}
					fontRenderer.drawString( g, strings.getLine( 2 ), iconX + 62, iconX + 62, iconY + 50, 0 );

					// The pressed look is shown only when the tile has focus, since left and right
					// change the demo only then.
					drawArrowKey( g, KEY_LEFT, lastKeyCode == KEY_LEFT && selectedIndex == 0, leftArrowX, arrowY, true, true );
					drawArrowKey( g, KEY_RIGHT, lastKeyCode == KEY_RIGHT && selectedIndex == 0, rightArrowX, arrowY, true, true );
					drawTicker( g, tickerText );
					// Cleared so a single key press triggers the pressed arrow once;
					// drawArrowKey's 300 ms window keeps it visible.
					lastKeyCode = 0;

					// drawError's box spans from y 10 to 10 px above the soft-key bar, which is
					// passed as its height argument.
					int y = 320 - skBar.getHeight();
					if ( errorMessage != null )
					{
						drawError( g, 10, y );
					}
				}
			}
			break;

			case SCREEN_CATALOG:
			{
				drawBackdrop( g );
				if ( !disposed )
				{
					// The list runs between the up arrow and the down arrow; listHeight excludes
					// the holder drawn in the middle.
					int skBarY = 320 - skBar.getHeight();
					int listTop = 5 + arrowUpSprite.getHeight();
					int listBottom = skBarY - arrowDownSprite.getHeight();
					int listHeight = listBottom - listTop - carouselHolder.getHeight();
					drawWideRegionImage( g, arrowUpSprite.getImage(), (240 - arrowUpSprite.getWidth()) / 2, arrowDownSprite.getHeight() / 2, 0, 0, upArrowRegion );
					drawWideRegionImage( g, arrowDownSprite.getImage(), (240 - arrowDownSprite.getWidth()) / 2, skBarY - arrowDownSprite.getHeight() * 3 / 2, 0, 3, downArrowRegion );

					// an even number of small banners: half above the holder, half below
					int rows = listHeight / (catalogBannerSmall[0].getHeight() + 5);
					if ( rows % 2 == 1 )
					{
						rows--;
					}
					int half = rows / 2;
					int firstItem;
					// Adds the item count until the start is non-negative: with selectedIndex 0,
					// half 2 and 5 items, -2 becomes 3, so items 3 and 4 appear above.
					for ( firstItem = selectedIndex - half; firstItem < 0; firstItem += catalogBannerSmall.length )
					{
					}
					// The gap spreads the remaining half-height evenly around the rows, using the
					// selected item's banner height for every row.
					int gap = (listHeight / 2 - half * catalogBannerSmall[ selectedIndex ].getHeight()) / (half + 1);
					int itemY = listTop + gap;
					for ( int i = 0; i < half; i++ )
					{
						int item = (firstItem + i) % catalogBannerSmall.length;
						HitRegion region;
						switch ( half - i - 1 )
						{
							case 0:
								region = catalogItemAbove1;
								break;
							case 1:
								region = catalogItemAbove2;
								break;
							case 2:
								region = catalogItemAbove3;
								break;
							case 3:
								region = catalogItemAbove4;
								break;
							default:
								region = catalogItemAbove4;
								break;
						}
						drawRegionImage( g, catalogBannerSmall[ item ], (240 - catalogBannerSmall[ item ].getWidth()) / 2, itemY, 1, -1, region );
						itemY += catalogBannerSmall[ item ].getHeight() + gap;
					}
					// Rows below start one gap after the bottom of the holder and show the items
					// following the selected one, wrapping with the modulo.
					int belowY = (listBottom + listTop - carouselHolder.getHeight()) / 2 + carouselHolder.getHeight() + gap;
					for ( int i = 0; i < half; i++ )
					{
						int item = (selectedIndex + 1 + i) % catalogBannerSmall.length;
						HitRegion region;
						switch ( i )
						{
							case 0:
								region = catalogItemBelow1;
								break;
							case 1:
								region = catalogItemBelow2;
								break;
							case 2:
								region = catalogItemBelow3;
								break;
							case 3:
								region = catalogItemBelow4;
								break;
							default:
								region = catalogItemBelow4;
								break;
						}
						drawRegionImage( g, catalogBannerSmall[ item ], (240 - catalogBannerSmall[ item ].getWidth()) / 2, belowY, 1, -1, region );
						belowY += catalogBannerSmall[ item ].getHeight() + gap;
					}
					// The holder is drawn after the rows, and the large banner of the selected
					// item is centred on it.
					g.drawImage( carouselHolder, 0, (listBottom + listTop - carouselHolder.getHeight()) / 2, 20 );
					drawRegionImage( g, catalogBannerLarge[ selectedIndex ], (240 - catalogBannerLarge[ selectedIndex ].getWidth()) / 2,
							(listBottom + listTop - catalogBannerLarge[ selectedIndex ].getHeight()) / 2, 1, -1, catalogItemRegion );
					int y = 320 - skBar.getHeight();
					if ( errorMessage != null )
					{
						drawError( g, 10, y );
					}
				}
			}
			break;

			case SCREEN_DETAILS:
			{
				drawBackdrop( g );
				if ( !disposed )
				{
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, 240, 320 );
					int skBarY = 320 - skBar.getHeight();
					// Layout: the image is centred below the logo, the arrows 7 px to each side,
					// and the buttons centred under the image. LayoutTable.rects[f] supplies a
					// button cell's width at index 2 and height at index 3, so the buy button sits
					// one button height plus 2 px below play.
					int startX = 120 - catalogScreens[ selectedCatalogItem ].getWidth() / 2;
					int y2 = eaLogo.getHeight();
					int x1 = startX - 7 - arrowLeftSprite.getWidth();
					int x2 = startX + catalogScreens[ selectedCatalogItem ].getWidth() + 7;
					int y1 = y2 + catalogScreens[ selectedCatalogItem ].getHeight() / 2 - arrowLeftSprite.getWidth() / 2;
					int buttonX = 120 - LayoutTable.rects[1][2] / 2;
					int singleButtonY = y2 + catalogScreens[ selectedCatalogItem ].getHeight() + 10;
					int cartY = y2 + catalogScreens[ selectedCatalogItem ].getHeight() + 5;
					int cartY2 = cartY + LayoutTable.rects[0][3] + 2;

					drawTicker( g, catalogTitles[ selectedCatalogItem ] );

					// Neighbour splashes peek in at the edges; adding the length before
					// subtracting 1 keeps the left index non-negative, so item 0 shows the last
					// item on the left.
					g.drawImage( catalogSplashes[ (selectedCatalogItem + 1) % catalogSplashes.length ], 230, y2, 0 );
					g.drawImage( catalogSplashes[ (selectedCatalogItem + catalogSplashes.length - 1) % catalogSplashes.length ],
							10 - catalogSplashes[ (selectedCatalogItem + catalogSplashes.length - 1) % catalogSplashes.length ].getWidth(), y2, 0 );

					if ( catalogSubMode == CATALOG_DETAILS )
					{
						drawRegionImage( g, catalogSplashes[ selectedCatalogItem ], startX, y2, 1, -1, catalogSplashRegion );
					}
					else if ( catalogSubMode == CATALOG_SCREENSHOTS )
					{
						int startTextX = (240 - catalogSplashes[ selectedCatalogItem ].getWidth()) / 2;
						int currentRow = 0;
						// Text mode wraps the description to the splash width and centres it
						// vertically in the area from 0 to cartY + 10.
						String[] descriptionStr = fontRenderer.wrapText( catalogDescriptions[ selectedCatalogItem ], startTextX, startTextX + catalogSplashes[ selectedCatalogItem ].getWidth() );
						int startMsgY = (cartY + 10 - descriptionStr.length * fontRenderer.getHeight()) / 2;

						for ( int i = 0; i < descriptionStr.length; i++ )
						{
							// On touch devices the text margins leave room for the arrows on each
							// side.
							if ( hasPointerEvents() )
							{
								fontRenderer.drawString( g, descriptionStr[ i ], 0 + arrowRightSprite.getWidth() + 5 + 2, 240 - arrowRightSprite.getWidth() - 5 - 2,
										startMsgY + fontRenderer.getHeight() * currentRow, BitmapFont.ALIGN_CENTER );
							}
							else
							{
								fontRenderer.drawString( g, descriptionStr[ i ], 5, 235, startMsgY + fontRenderer.getHeight() * currentRow, BitmapFont.ALIGN_CENTER );
							}
							currentRow++;
						}

						// The splash region is still recorded at the image's footprint even though
						// text is drawn there instead.
						addImageRegion( catalogSplashes[ selectedCatalogItem ], startX, y2, 1, -1, catalogSplashRegion );
					}
					else if ( catalogSubMode == 2 )
					{
						drawRegionImage( g, catalogScreens[ selectedCatalogItem ], startX, y2, 1, -1, catalogSplashRegion );
					}

					// Play is offered only when the item maps to a demo and demos are not locked;
					// otherwise a single buy button is drawn, always highlighted.
					if ( catalogToDemoIndex( selectedCatalogItem ) >= 0 && !demoLocked )
					{
						drawTextButton( g, strings.getLine( 27 ), buttonX, cartY, selectedIndex == 0, catalogPlayRegion );
						drawTextButton( g, strings.getLine( 4 ), buttonX, cartY2, selectedIndex == 1, catalogBuyRegion );
					}
					else
					{
						drawTextButton( g, strings.getLine( 4 ), buttonX, singleButtonY, true, catalogBuyRegion );
					}

					drawArrowKey( g, KEY_LEFT, lastKeyCode == KEY_LEFT && errorMessage == null, x1, y1, true, true );
					drawArrowKey( g, KEY_RIGHT, lastKeyCode == KEY_RIGHT && errorMessage == null, x2, y1, true, true );
					lastKeyCode = 0;

					// Clearing here drops the buttons recorded earlier in this frame, so only the
					// soft keys drawn afterwards remain as targets under the message.
					if ( errorMessage != null )
					{
						hitRegions.removeAllElements();
						keepRegions = true;
						recordRegions = true;
						drawInfoBox( g, 10, 10, 220, skBarY - 10 - 10 );

						// Each newline-separated part is wrapped on its own and followed by an
						// empty line.
						String[] errorMessageParts = BitmapFont.split( errorMessage, "\n" );
						int index = 0;
						for ( int i = 0; i < errorMessageParts.length; i++ )
						{
							String[] errorMessageStrParts = fontRenderer.wrapText( errorMessageParts[ i ], 10, 220 );
							for ( int j = 0; j < errorMessageStrParts.length; j++ )
							{
								fontRenderer.drawString( g, errorMessageStrParts[ j ], 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
								index++;
							}
							fontRenderer.drawString( g, "", 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
							index++;
						}
					}
				}
				// While a message is shown the screen is not cleared between frames, so the
				// overlay stays as drawn.
				if ( errorMessage == null )
				{
					needsRepaint = true;
				}
			}
			break;

			case SCREEN_DEMO_UPSELL:
			{
				drawBackdrop( g );
				if ( !disposed )
				{
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, 240, 320 );
					// Here selectedCatalogItem holds a demo index, so the demo arrays are read
					// with it; catalogScreens with the same index only supplies the layout size.
					drawTicker( g, demoDescriptions[ selectedCatalogItem ] );

					String bannerString = TextResource.replaceParam( strings.getLine( 3 ), demoDescriptions[ selectedCatalogItem ] );

					int startTextX = (240 - catalogScreens[ selectedCatalogItem ].getWidth()) / 2;
					int currentRow = 0;
					int skBarY = 320 - skBar.getHeight();
					int y2 = eaLogo.getHeight();
					int buttonX = 120 - LayoutTable.rects[1][2] / 2;
					// Buy sits right under the screen-image height; explore is one button height
					// plus 5 px lower.
					int cartY = y2 + catalogScreens[ selectedCatalogItem ].getHeight();
					int cartY2 = cartY + LayoutTable.rects[0][3] + 5;
					String[] bannerStr = fontRenderer.wrapText( bannerString, startTextX, startTextX + catalogScreens[ selectedCatalogItem ].getWidth() );
					int startMsgY = (cartY + 10 - bannerStr.length * fontRenderer.getHeight()) / 2;

					for ( int i = 0; i < bannerStr.length; i++ )
					{
						if ( hasPointerEvents() )
						{
							fontRenderer.drawString( g, bannerStr[ i ], 0 + arrowRightSprite.getWidth() + 5 + 2, 240 - arrowRightSprite.getWidth() - 5 - 2,
									startMsgY + fontRenderer.getHeight() * currentRow, BitmapFont.ALIGN_CENTER );
						}
						else
						{
							fontRenderer.drawString( g, bannerStr[ i ], 5, 235, startMsgY + fontRenderer.getHeight() * currentRow, BitmapFont.ALIGN_CENTER );
						}
						currentRow++;
					}

					drawTextButton( g, strings.getLine( 4 ), buttonX, cartY, selectedIndex == 0, buyAppRegion );
					drawTextButton( g, strings.getLine( 2 ), buttonX, cartY2, selectedIndex == 1, exploreRegion );

					if ( errorMessage != null )
					{
						hitRegions.removeAllElements();
						keepRegions = true;
						recordRegions = true;
						drawInfoBox( g, 10, 10, 220, skBarY - 10 - 10 );

						String[] errorMessageParts = BitmapFont.split( errorMessage, "\n" );
						int index = 0;
						for ( int i = 0; i < errorMessageParts.length; i++ )
						{
							String[] errorMessageStrParts = fontRenderer.wrapText( errorMessageParts[ i ], 10, 220 );
							for ( int j = 0; j < errorMessageStrParts.length; j++ )
							{
								fontRenderer.drawString( g, errorMessageStrParts[ j ], 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
								index++;
							}
							fontRenderer.drawString( g, "", 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
							index++;
						}
					}
				}
				// Set on every painted upsell frame, including after dispose, which locks demos
				// from then on.
				demoLocked = true;
			}
			break;

			case SCREEN_OPTIONS:
			{
				needsRepaint = true;
				if ( !disposed )
				{
					int skBarY = 320 - skBar.getHeight();
					optionIcons[0].getWidth();
					iconShadow.getWidth();
					int count = optionIcons.length;
					int[] iconY = new int[ count ];
					int[] iconX = new int[ count ];
					// Icons go two per row with equal thirds of free width: with 60 px icons the
					// left column is at (240 - 120) / 3 = 40 and the right at 2 * 120 / 3 + 60 =
					// 140. Rows are spread evenly above the soft-key bar; with two icons there is
					// one row at y = (skBarY - h) / 2.
					if ( count > 0 )
					{
						// two icons per row; an odd first icon is centred on its own row
						int rows = count / 2 + count % 2;
						int gap = (skBarY - rows * optionIcons[0].getHeight()) / (rows + 1);
						// With an odd count the first icon is centred on its own row, and later
						// icons fill pairs below it, starting in the left column.
						if ( count % 2 == 1 )
						{
							iconY[0] = gap;
							iconX[0] = (240 - optionIcons[0].getWidth()) / 2;
							for ( int i = 1; i < iconY.length; i++ )
							{
								iconY[ i ] = gap * ((i + 1) / 2 + 1) + (i + 1) / 2 * optionIcons[0].getHeight();
								if ( i % 2 == 1 )
								{
									iconX[ i ] = (240 - 2 * optionIcons[0].getWidth()) / 3;
								}
								else
								{
									iconX[ i ] = 2 * (240 - 2 * optionIcons[0].getWidth()) / 3 + optionIcons[0].getWidth();
								}
							}
						}
						else
						{
							for ( int i = 0; i < iconY.length; i++ )
							{
								iconY[ i ] = gap * (i / 2 + 1) + i / 2 * optionIcons[0].getHeight();
								if ( i % 2 == 0 )
								{
									iconX[ i ] = (240 - 2 * optionIcons[0].getWidth()) / 3;
								}
								else
								{
									iconX[ i ] = 2 * (240 - 2 * optionIcons[0].getWidth()) / 3 + optionIcons[0].getWidth();
								}
							}
						}
					}
					// The label of the focused option is drawn just above the soft-key bar.
					fontRenderer.drawString( g, strings.getLine( optionTextIds[ selectedIndex ] ), 0, 240, skBarY - fontRenderer.getHeight(), BitmapFont.ALIGN_CENTER );
					for ( int i = 0; i < optionIcons.length; i++ )
					{
						drawRegionImage( g, optionIcons[ i ], iconX[ i ], iconY[ i ], 2, -1, optionRegions[ i ] );
					}
				}
			}
			break;

			case SCREEN_ABOUT:
			{
				if ( !disposed )
				{
					int row = 0;
					int skBarY = 320 - skBar.getHeight();
					// Lines that fit between the two arrows; for example skBarY 290, 20 px arrows
					// and a 15 px font give (290 - 2 - 20 - 22) / 15 = 16.
					aboutVisibleLines = (skBarY - 2 - arrowDownSprite.getHeight() - (2 + arrowUpSprite.getHeight())) / fontRenderer.getHeight();
					// The up-arrow target is recorded even when the arrow itself is hidden at the
					// top of the text.
					addImageRegion( arrowUpSprite.getImage(), (240 - arrowUpSprite.getWidth()) / 2, 1, 0, 0, upArrowRegion );
					if ( aboutScrollOffset > 0 )
					{
						drawRegionImage( g, arrowUpSprite.getImage(), (240 - arrowUpSprite.getWidth()) / 2, 1, 0, 0, upArrowRegion );
					}
					// The down arrow shows while more text remains, using the same test that lets
					// KEY_DOWN scroll.
					if ( aboutLines.length > aboutVisibleLines && aboutLines.length - aboutScrollOffset > aboutVisibleLines - 3 )
					{
						drawRegionImage( g, arrowDownSprite.getImage(), (240 - arrowDownSprite.getWidth()) / 2, skBarY - 1 - arrowDownSprite.getHeight(), 0, 3, downArrowRegion );
					}
					int textTop = 2 + arrowUpSprite.getHeight();
					// Draws from the scroll offset until the visible line count is reached or the
					// text ends.
					for ( int i = aboutScrollOffset; i < aboutLines.length; i++ )
					{
						fontRenderer.drawString( g, aboutLines[ i ], 10, 230, textTop + fontRenderer.getHeight() * row, BitmapFont.ALIGN_CENTER );
						row++;
						if ( row >= aboutVisibleLines )
						{
							break;
						}
					}
				}
			}
			break;

			case SCREEN_O2:
				needsRepaint = true;
				// Full-screen image anchored at the top-left; run moves on to the splash after 3
				// s.
				g.drawImage( o2Image, 0, 0, 20 );
			break;

			default:
			break;
		}

		// Soft keys are drawn over every screen's content; drawSoftKeys itself skips the splash
		// and the full-screen image.
		drawSoftKeys( g );

		// Unless a screen set keepRegions, recording ends after this frame, so the regions from
		// one frame stay in place.
		if ( !keepRegions )
		{
			recordRegions = false;
		}
	}

	private void drawSoftKeys( Graphics g )
	{
		if ( disposed )
		{
			return;
		}
		// Vertically centres the labels in the bar. leftSoftY and rightSoftY only record which
		// keys have labels, so that a 60 px wide target is added for each labelled corner.
		int y = 320 - skBar.getHeight() / 2 - fontRenderer.getHeight() / 2;
		int leftSoftY = 0;
		int rightSoftY = 0;
		if ( screenState != SCREEN_SPLASH && screenState != SCREEN_O2 )
		{
			g.drawImage( skBar, 0, 320 - skBar.getHeight(), 20 );
			switch ( screenState )
			{
				case SCREEN_LANGUAGE:
					fontRenderer.drawString( g, strings.getLine( 12 ), 0, 5, y, 0 );
					leftSoftY = 1;
					break;
				case SCREEN_SOUND_PROMPT:
					fontRenderer.drawString( g, strings.getLine( 14 ), 5, 5, y, 0 );
					fontRenderer.drawString( g, strings.getLine( 15 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_DEMO:
					if ( errorMessage == null )
					{
						fontRenderer.drawString( g, strings.getLine( 12 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( 0 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					else
					{
						fontRenderer.drawString( g, strings.getLine( 14 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( 15 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_CATALOG:
					if ( errorMessage == null )
					{
						fontRenderer.drawString( g, strings.getLine( 12 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( demoLocked ? 0 : 8 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					else
					{
						fontRenderer.drawString( g, strings.getLine( 14 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( 15 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_DETAILS:
					fontRenderer.drawString( g, strings.getLine( errorMessage == null ? 17 : 12 ), 5, 5, y, 0 );
					fontRenderer.drawString( g, strings.getLine( 8 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_DEMO_UPSELL:
					if ( errorMessage == null )
					{
						fontRenderer.drawString( g, strings.getLine( 12 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( 0 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					else
					{
						fontRenderer.drawString( g, strings.getLine( 14 ), 5, 5, y, 0 );
						fontRenderer.drawString( g, strings.getLine( 15 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					}
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_OPTIONS:
					fontRenderer.drawString( g, strings.getLine( 12 ), 5, 5, y, 0 );
					fontRenderer.drawString( g, strings.getLine( 8 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					leftSoftY = 1;
					rightSoftY = 1;
					break;
				case SCREEN_ABOUT:
					fontRenderer.drawString( g, strings.getLine( 8 ), 5, 235, y, BitmapFont.ALIGN_RIGHT );
					rightSoftY = 1;
					break;
				default:
					break;
			}

			if ( leftSoftY != 0 )
			{
				addRectRegion( 0, 320 - skBar.getHeight(), 60, skBar.getHeight(), 1, -1, leftSoftKeyRegion );
			}

			if ( rightSoftY != 0 )
			{
				addRectRegion( 180, 320 - skBar.getHeight(), 60, skBar.getHeight(), 1, -1, rightSoftKeyRegion );
			}
		}
	}

	private void drawBackdrop( Graphics g )
	{
		if ( disposed )
		{
			return;
		}
		g.drawImage( vanityBar, 0, 0, 20 );
	}

	private int drawSplashLogo( Graphics g )
	{
		if ( disposed )
		{
			return 0;
		}
		// Quarter-height placement; the returned y lets the splash screen centre the pulse on the
		// logo.
		int y = (320 - shrinkSprite.getHeight()) / 4;
		g.drawImage( shrinkSprite.getImage( 0 ), (240 - shrinkSprite.getWidth()) / 2, y, 20 );
		g.drawImage( shadowImage, (240 - shadowImage.getWidth()) / 2, y + shrinkSprite.getHeight(), 20 );
		return y;
	}

	/**
	 * The box top is fixed at 10 and the height argument marks its bottom: 290 gives drawInfoBox a
	 * 270 px box from y 10 to 280. Like the inline copies in paint, it resets region recording so
	 * only targets drawn later remain.
	 */
	private void drawError(Graphics g, int y, int height)
	{
		if ( errorMessage != null )
		{
			hitRegions.removeAllElements();
			keepRegions = true;
			recordRegions = true;
			drawInfoBox( g, 10, 10, 220, height - 10 - 10 );

			String[] errorMessageParts = BitmapFont.split( errorMessage, "\n" );
			int index = 0;
			for ( int i = 0; i < errorMessageParts.length; i++ )
			{
				String[] errorMessageStrParts = fontRenderer.wrapText( errorMessageParts[ i ], 10, 220 );
				for ( int j = 0; j < errorMessageStrParts.length; j++ )
				{
					fontRenderer.drawString( g, errorMessageStrParts[ j ], 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
					index++;
				}
				fontRenderer.drawString( g, "", 10, 230, 10 + fontRenderer.getHeight() * index, BitmapFont.ALIGN_CENTER );
				index++;
			}
		}
	}

	private void drawArrowKey(Graphics g, int keyCode, boolean downStatus, int x, int y, boolean horizontal, boolean invert)
	{
		// The pulse state steps 0 to 3 and back: it waits 700 ms at 0, moves every 100 ms to 3,
		// waits 700 ms there and then steps back down. The state value is used as a pixel offset,
		// negated for the left arrow so both arrows move outward.
		int effect = 0;
		// pulse cycles 0-1-2-3 and back, pausing at both ends
		if ( arrowPulseState == 0 )
		{
			if ( System.currentTimeMillis() - pulseTimestamp > 700 )
			{
				arrowPulseState = 1;
				pulseTimestamp = System.currentTimeMillis();
				pulseRising = true;
			}
		}
		else if ( arrowPulseState == 1 )
		{
			if ( System.currentTimeMillis() - pulseTimestamp > 100 )
			{
				if ( pulseRising )
				{
					arrowPulseState = 2;
				}
				else
				{
					arrowPulseState = 0;
				}
				pulseTimestamp = System.currentTimeMillis();
			}
		}
		else if ( arrowPulseState == 2 )
		{
			if ( System.currentTimeMillis() - pulseTimestamp > 100 )
			{
				if ( pulseRising )
				{
					arrowPulseState = 3;
				}
				else
				{
					arrowPulseState = 1;
				}
				pulseTimestamp = System.currentTimeMillis();
			}
		}
		else if ( arrowPulseState == 3 && System.currentTimeMillis() - pulseTimestamp > 700 )
		{
			arrowPulseState = 2;
			pulseTimestamp = System.currentTimeMillis();
			pulseRising = false;
		}

		int offset = arrowPulseState;
		if ( keyCode == KEY_LEFT )
		{
			offset = -offset;
		}

		// A press shows frame 1; afterwards the same key keeps frame 1 until 300 ms after the
		// press.
		if ( downStatus )
		{
			pressedKey = keyCode;
			effect = 1;
			pressTime = System.currentTimeMillis();
		}
		else if ( System.currentTimeMillis() - pressTime < 300 && pressedKey == keyCode )
		{
			effect = 1;
		}

		// The horizontal arrows use tall hit areas and the vertical arrows use exact ones.
		switch ( keyCode )
		{
			case KEY_RIGHT:
				drawTallRegionImage( g, arrowRightSprite.getImage( effect ), x + offset, y, 0, 2, rightArrowRegion );
				break;
			case KEY_LEFT:
				drawTallRegionImage( g, arrowLeftSprite.getImage( effect ), x + offset, y, 0, 1, leftArrowRegion );
				break;
			case KEY_DOWN:
				drawRegionImage( g, arrowDownSprite.getImage( effect ), x + offset, y, 0, 3, downArrowRegion );
				break;
			case KEY_UP:
				drawRegionImage( g, arrowUpSprite.getImage( effect ), x + offset, y, 0, 0, upArrowRegion );
				break;
			default:
				break;
		}
	}

	private void drawTransition( Graphics g )
	{
		if ( disposed )
		{
			return;
		}

		int x;
		int y;

		// assumes Java style rounding
		x = (240 - shrinkSprite.getWidth()) / 2 / shrinkSprite.getCellCount();
		y = (320 - shrinkSprite.getHeight()) / 4 / shrinkSprite.getCellCount();

		x = (240 - shrinkSprite.getWidth()) / 2 - shrinkSprite.getCellStep() * x;
		y = (320 - shrinkSprite.getHeight()) / 4 - shrinkSprite.getCellStep() * y;

		g.drawImage( shrinkSprite.getImage(), x, y, 20 );
		// When the animation stops, the flag is cleared and the sprite reset, so the next
		// transition plays from the start.
		if ( shrinkSprite.isRunning() )
		{
			shrinkSprite.advance();
		}
		else
		{
			transitionPending = false;
			shrinkSprite.reset();
		}
	}

	private void drawTicker(Graphics g, String str){
		if ( disposed )
		{
			return;
		}
		// The logo sits at the top-left and the text is centred in the strip beside it. If half
		// the text is wider than the space from the logo to the centre, padding shifts it right: a
		// 40 px logo and 200 px text give 100 > 80, so padding is 23.
		g.drawImage( eaLogo, 0, 0, 0 );
		int padding = 0;
		if ( fontRenderer.measure( str ) / 2 > 120 - eaLogo.getWidth() )
		{
			padding = (fontRenderer.measure( str ) / 2) - (120 - eaLogo.getWidth()) + 3;
		}

		int offset = marqueeOffset;
		// Text wider than the strip scrolls: every 2 s the direction flips and movement starts,
		// stepping 3 px per 50 ms until the end of the text fits or the offset returns to 0.
		if ( fontRenderer.measure( str ) + eaLogo.getWidth() + 5 > 240 )
		{
			if ( System.currentTimeMillis() - marqueeTime > 2000 && !marqueeWaiting )
			{
				marqueeWaiting = true;
				marqueeReverse = !marqueeReverse;
				marqueeTime = System.currentTimeMillis();
			}
			else if ( System.currentTimeMillis() - marqueeTime > 50 && marqueeWaiting )
			{
				if ( marqueeReverse )
				{
					offset -= 3;
				}
				else
				{
					offset += 3;
				}

				if ( offset + eaLogo.getWidth() + 5 + fontRenderer.measure( str ) < 240 )
				{
					marqueeWaiting = false;
				}
				else if ( offset >= 0 )
				{
					offset = 0;
					marqueeWaiting = false;
				}
				marqueeTime = System.currentTimeMillis();
			}
			marqueeOffset = offset;
		}

		int x1 = g.getClipX();
		int y1 = g.getClipY();
		int h1 = g.getClipWidth();
		int w1 = g.getClipHeight();

		// Clipping to the strip keeps scrolled text off the logo; the caller's clip is restored
		// afterwards.
		g.setClip( eaLogo.getWidth(), 0, 240, eaLogo.getHeight() );
		fontRenderer.drawString( g, str, padding + (240 / 2) + offset, padding + (240 / 2) + offset, (eaLogo.getHeight() / 2) - (fontRenderer.getHeight()) / 2, BitmapFont.ALIGN_CENTER );

		g.setClip( x1, y1, h1, w1 );
	}

	private void drawTextButton( Graphics g, String str, int x, int y, boolean clear, HitRegion lastRegion )
	{
		// The button sheet holds two cells; clipping to one cell and drawing the whole sheet
		// offset by that cell's origin shows only that cell. Cell 1 is the highlighted look.
		int frame = clear ? 1 : 0;
		int x1 = g.getClipX();
		int y1 = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.setClip( x, y, LayoutTable.rects[ frame ][ 2 ], LayoutTable.rects[ frame ][ 3 ] );
		g.drawImage( buttonTandem, x - LayoutTable.rects[ frame ][ 0 ], y - LayoutTable.rects[ frame ][ 1 ], 0 );

		fontRenderer.drawString( g, str, x + LayoutTable.rects[ frame ][ 2 ] / 2, x + LayoutTable.rects[ frame ][ 2 ] / 2,
				y + LayoutTable.rects[ frame ][ 3 ] / 2 - fontRenderer.getHeight() / 2, BitmapFont.ALIGN_CENTER );
		g.setClip( x1, y1, w, h );
		addRectRegion( x, y, LayoutTable.rects[ frame ][ 2 ], LayoutTable.rects[ frame ][ 3 ], 1, -1, lastRegion );
	}

	/**
	 * Fills h * 220 pixels with black at alpha 0xC0 and draws them with alpha blending, so the
	 * screen shows through darkened. The shaded area is always 220 wide at x 10, with two outline
	 * rectangles just outside it.
	 */
	private static void drawInfoBox( Graphics g, int x, int y, int w, int h )
	{
		int[] buffer = new int[ h * 220 ];
		for ( int i = 0; i < buffer.length; i++ )
		{
			buffer[ i ] = 0xC0000000;
		}
		g.drawRGB( buffer, 0, 220, 10, y, 220, h, true );

		g.setColor( 0x6683AB );
		g.drawRect( 9, y - 1, 222, h + 2 );
		g.setColor( 0x252F3B );
		g.drawRect( 8, y - 2, 224, h + 4 );
	}

	// ************************************************************************
	// Main loop and input
	// ************************************************************************

	public final void run()
	{
		// Endless frame loop: it sleeps for the rest of the frame delay, for example 70 ms when
		// the delay is 100 and the last iteration was 30 ms ago, then advances the timed screens
		// and requests a repaint.
		startTime = System.currentTimeMillis();
		lastPaintTime = 0L;
		while ( true )
		{
			long now = System.currentTimeMillis();
			if ( now - lastPaintTime < frameDelayMs )
			{
				try
				{
					Thread.sleep( frameDelayMs - (now - lastPaintTime) );
				}
				catch ( Exception e )
				{
				}
			}
			lastPaintTime = now;
			switch ( screenState )
			{
				// The splash lasts 3 s and then switches to the demo screen with the shrink
				// transition; startTime is reset when the splash begins, so it counts from that
				// point.
				case SCREEN_SPLASH:
					if ( now - startTime > 3000L )
					{
						setScreen( SCREEN_DEMO );
						transitionPending = true;
					}
					break;
				// The full-screen image shows for 3 s from when the sound prompt set startTime,
				// then moves to the splash and restarts the timer.
				case SCREEN_O2:
					if ( now - startTime > 3000L )
					{
						startTime = System.currentTimeMillis();
						setScreen( SCREEN_SPLASH );
					}
					break;
				default:
					break;
			}
			repaint();
			try
			{
				wait( 50L );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Left and right change the ticker subject on most screens, so the marquee restarts from
		// its start position.
		if ( keyCode == KEY_LEFT || keyCode == KEY_RIGHT )
		{
			marqueeTime = System.currentTimeMillis();
			marqueeOffset = 0;
		}
		switch ( screenState )
		{
			case SCREEN_LANGUAGE:
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						// Applies the selected language by reloading strings and details, then
						// continues to the sound prompt.
						languageIndex = selectedIndex;
						loadStrings( languageIndex );
						loadDetails( languageIndex );
						setScreen( SCREEN_SOUND_PROMPT );
						startTime = System.currentTimeMillis();
						break;
					case KEY_RIGHT:
						selectedIndex++;
						if ( selectedIndex >= ((Object[]) null).length )
						{
							selectedIndex = ((Object[]) null).length - 1;
						}
						break;
					case KEY_LEFT:
						selectedIndex--;
						if ( selectedIndex < 0 )
						{
							selectedIndex = 0;
						}
						break;
					case KEY_DOWN:
						selectedIndex += 2;
						if ( selectedIndex >= ((Object[]) null).length )
						{
							selectedIndex = ((Object[]) null).length - 1;
						}
						break;
					case KEY_UP:
						selectedIndex -= 2;
						if ( selectedIndex < 0 )
						{
							selectedIndex = 0;
						}
						break;
					default:
						break;
				}
				break;

			case SCREEN_SOUND_PROMPT:
				switch ( keyCode )
				{
					// Either answer sets the sound option's label and icon to match and moves to
					// the full-screen image; startTime is reset so run's 3 s timer counts from
					// now.
					case KEY_SOFT_RIGHT:
						DemoShell.sound.setEnabled( false );
						optionTextIds[ soundOptionIndex ] = 25;
						optionIcons[ soundOptionIndex ] = soundOffUnselIcon;
						setScreen( SCREEN_O2 );
						startTime = System.currentTimeMillis();
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						DemoShell.sound.setEnabled( true );
						optionTextIds[ soundOptionIndex ] = 6;
						DemoShell.sound.play( 0 );
						optionIcons[ soundOptionIndex ] = soundOnUnselIcon;
						setScreen( SCREEN_O2 );
						startTime = System.currentTimeMillis();
						break;
					default:
						break;
				}
				break;

			case SCREEN_SPLASH:
			case SCREEN_O2:
				break;

			case SCREEN_DEMO:
				// Stored so paint can show the pressed arrow.
				lastKeyCode = keyCode;
				switch ( keyCode )
				{
					// The first right soft press shows the exit message; a second press clears it
					// and re-enters the demo screen through setScreen, which resets the selection.
					// While the message shows, left or fire quits the MIDlet.
					case KEY_SOFT_RIGHT:
						DemoShell.sound.play( 1 );
						if ( errorMessage == null )
						{
							setErrorMessage( strings.getLine( 5 ) );
						}
						else
						{
							setErrorMessage( null );
							setScreen( SCREEN_DEMO );
						}
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						DemoShell.sound.play( 0 );
						if ( errorMessage == null )
						{
							if ( selectedIndex == 0 )
							{
								// The details screen opens on the catalog item that the selected
								// demo maps to.
								selectedCatalogItem = demoToCatalogIndex( selectedDemo );
								setScreen( SCREEN_DETAILS );
							}
							else if ( selectedIndex == 1 )
							{
								setScreen( SCREEN_CATALOG );
								transitionPending = false;
							}
							else if ( selectedIndex == 2 )
							{
								setScreen( SCREEN_OPTIONS );
							}
						}
						else
						{
							((MIDlet) DemoShell.instance).notifyDestroyed();
						}
						break;
					case KEY_RIGHT:
						if ( errorMessage == null && selectedIndex == 0 )
						{
							// Adding the count before the modulo keeps the result non-negative:
							// with 3 demos, going left from 0 gives (0 + 3 - 1) % 3 = 2.
							selectedDemo = selectedDemo + demoSelImages.length + 1;
							selectedDemo %= demoSelImages.length;
							pulseSprite.reset();
						}
						break;
					case KEY_LEFT:
						if ( errorMessage == null && selectedIndex == 0 )
						{
							selectedDemo = selectedDemo + demoSelImages.length - 1;
							selectedDemo %= demoSelImages.length;
							pulseSprite.reset();
						}
						break;
					case KEY_DOWN:
						if ( errorMessage == null )
						{
							// Focus moves down the three targets and stops at 2 without wrapping.
							selectedIndex++;
							if ( selectedIndex >= 3 )
							{
								selectedIndex = 2;
							}
							pulseSprite.reset();
						}
						break;
					case KEY_UP:
						if ( errorMessage == null )
						{
							selectedIndex--;
							if ( selectedIndex < 0 )
							{
								selectedIndex = 0;
							}
							pulseSprite.reset();
						}
						break;
					default:
						break;
				}
				break;

			case SCREEN_CATALOG:
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						// When demos are locked the right key works like the demo screen's exit
						// prompt; otherwise it returns to the demos.
						if ( demoLocked )
						{
							DemoShell.sound.play( 1 );
							if ( errorMessage == null )
							{
								setErrorMessage( strings.getLine( 5 ) );
							}
							else
							{
								setErrorMessage( null );
								setScreen( SCREEN_CATALOG );
							}
						}
						else
						{
							DemoShell.sound.play( 1 );
							setScreen( SCREEN_DEMO );
						}
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						if ( errorMessage == null )
						{
							DemoShell.sound.play( 1 );
							// The selected list position becomes the item shown on the details
							// screen.
							selectedCatalogItem = selectedIndex;
							setScreen( SCREEN_DETAILS );
						}
						else
						{
							DemoShell.sound.play( 1 );
							((MIDlet) DemoShell.instance).notifyDestroyed();
						}
						break;
					case KEY_DOWN:
						if ( errorMessage == null )
						{
							// Shows the pressed frame; keyReleased sets it back to 0.
							arrowDownSprite.setFrame( 1 );
							selectedIndex++;
							selectedIndex %= catalogBannerSmall.length;
						}
						break;
					case KEY_UP:
						if ( errorMessage == null )
						{
							arrowUpSprite.setFrame( 1 );
							selectedIndex--;
							if ( selectedIndex < 0 )
							{
								selectedIndex += catalogBannerSmall.length;
							}
						}
						break;
					default:
						break;
				}
				break;

			case SCREEN_DETAILS:
				lastKeyCode = keyCode;
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						// While a purchase confirmation is in progress, the right key cancels it
						// and redraws the details screen.
						if ( confirmStep > 0 )
						{
							confirmStep = 0;
							setErrorMessage( null );
							setScreen( SCREEN_DETAILS );
							break;
						}
						DemoShell.sound.play( 1 );
						// Back goes to the demo screen when details was opened from there,
						// otherwise to the catalog; the view mode is reset either way.
						if ( previousScreen == SCREEN_DEMO )
						{
							setScreen( previousScreen );
							catalogSubMode = 0;
							break;
						}
						setScreen( SCREEN_CATALOG );
						catalogSubMode = 0;
						break;
					case KEY_SOFT_LEFT:
						// Without a message the left key cycles the view mode 0, 1, 2; with a
						// message shown it falls through to the fire handling.
						if ( errorMessage == null )
						{
							catalogSubMode = (catalogSubMode + 1) % 3;
							break;
						}
						// with a message shown the left soft key acts as select
					case KEY_FIRE:
						// On the first button: when no playable demo exists, that button is buy,
						// so each press advances confirmStep, where 1 shows the confirmation with
						// the title, 2 the second message, and 3 opens the purchase link. With a
						// playable demo confirmStep stays 0 and the demo starts.
						if ( selectedIndex == 0 )
						{
							if ( catalogToDemoIndex( selectedCatalogItem ) < 0 || demoLocked )
							{
								confirmStep++;
							}
							if ( confirmStep == 1 )
							{
								DemoShell.sound.play( 0 );
								setErrorMessage( TextResource.replaceParam( strings.getLine( 13 ), catalogTitles[ selectedCatalogItem ] ) + "\n" + footerText );
								break;
							}
							if ( confirmStep == 2 )
							{
								setErrorMessage( strings.getLine( 23 ) + "\n" + footerText );
								break;
							}
							if ( catalogToDemoIndex( selectedCatalogItem ) >= 0 && !demoLocked )
							{
								// The demo is chosen by the mapped index, so selectedCatalogItem
								// now holds the demo index that startDemo switches on.
								selectedCatalogItem = catalogToDemoIndex( selectedCatalogItem );
								startDemo();
								catalogSubMode = 0;
								break;
							}
							try
							{
								openPlatformUrl( catalogBuyUris[ selectedCatalogItem ] );
							}
							catch ( Exception e )
							{
							}
							break;
						}
						// The second button exists only when a demo is mapped, and runs the same
						// three-step purchase confirmation.
						if ( selectedIndex == 1 && catalogToDemoIndex( selectedCatalogItem ) >= 0 )
						{
							confirmStep++;
							if ( confirmStep == 1 )
							{
								DemoShell.sound.play( 0 );
								setErrorMessage( TextResource.replaceParam( strings.getLine( 13 ), catalogTitles[ selectedCatalogItem ] ) + "\n" + footerText );
								break;
							}
							if ( confirmStep == 2 )
							{
								setErrorMessage( strings.getLine( 23 ) + "\n" + footerText );
								break;
							}
							try
							{
								openPlatformUrl( catalogBuyUris[ selectedCatalogItem ] );
							}
							catch ( Exception e )
							{
							}
						}
						break;
					case KEY_RIGHT:
						// Item switching is blocked during a confirmation; it wraps around the
						// catalog and returns focus to the first button.
						if ( confirmStep == 0 )
						{
							catalogSubMode = 0;
							stateStartTime = System.currentTimeMillis();
							selectedCatalogItem++;
							selectedCatalogItem %= catalogSplashes.length;
							selectedIndex = 0;
						}
						break;
					case KEY_LEFT:
						if ( confirmStep == 0 )
						{
							catalogSubMode = 0;
							stateStartTime = System.currentTimeMillis();
							selectedCatalogItem--;
							if ( selectedCatalogItem < 0 )
							{
								selectedCatalogItem += catalogSplashes.length;
							}
							selectedIndex = 0;
						}
						break;
					case KEY_DOWN:
						if ( confirmStep == 0 && catalogToDemoIndex( selectedCatalogItem ) >= 0 )
						{
							// Focus toggles between the two buttons only when both are drawn.
							selectedIndex = (selectedIndex + 1) % 2;
						}
						break;
					case KEY_UP:
						if ( confirmStep == 0 && catalogToDemoIndex( selectedCatalogItem ) >= 0 )
						{
							selectedIndex = (selectedIndex - 1 + 2) % 2;
						}
						break;
					default:
						break;
				}
				break;

			case SCREEN_GAME:
				break;

			case SCREEN_DEMO_UPSELL:
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						// The right key first cancels any confirmation in progress; otherwise it
						// toggles the exit message.
						if ( confirmStep > 0 )
						{
							confirmStep = 0;
							setErrorMessage( null );
							setScreen( SCREEN_DEMO_UPSELL );
							break;
						}
						DemoShell.sound.play( 1 );
						if ( errorMessage == null )
						{
							setErrorMessage( strings.getLine( 5 ) );
							break;
						}
						setErrorMessage( null );
						setScreen( SCREEN_DEMO_UPSELL );
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						// With the exit message shown and no confirmation started, left or fire
						// quits the MIDlet.
						if ( confirmStep == 0 && errorMessage != null )
						{
							DemoShell.sound.play( 1 );
							((MIDlet) DemoShell.instance).notifyDestroyed();
							break;
						}
						// The buy button runs the three-step confirmation, naming the demo text,
						// and the third press opens the demo's purchase link.
						if ( selectedIndex == 0 )
						{
							confirmStep++;
							if ( confirmStep == 1 )
							{
								DemoShell.sound.play( 0 );
								setErrorMessage( TextResource.replaceParam( strings.getLine( 13 ), demoDescriptions[ selectedCatalogItem ] ) + "\n" + footerText );
								break;
							}
							if ( confirmStep == 2 )
							{
								setErrorMessage( strings.getLine( 23 ) + "\n" + footerText );
								break;
							}
							openPlatformUrl( demoBuyUris[ selectedCatalogItem ] );
							break;
						}
						// Explore returns to the catalog, where setScreen maps the demo index back
						// to a list position.
						DemoShell.sound.play( 0 );
						setScreen( SCREEN_CATALOG );
						break;
					case KEY_DOWN:
						if ( confirmStep == 0 && errorMessage == null )
						{
							selectedIndex = 1;
						}
						break;
					case KEY_UP:
						if ( confirmStep == 0 && errorMessage == null )
						{
							selectedIndex = 0;
						}
						break;
					default:
						break;
				}
				break;

			case SCREEN_OPTIONS:
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						DemoShell.sound.play( 1 );
						setScreen( SCREEN_DEMO );
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						// Toggles sound and updates the option's label and selected icon; the
						// sound cue plays only when turning sound on.
						if ( optionActions[ selectedIndex ] == OPTION_SOUND )
						{
							boolean enabled = !DemoShell.sound.isEnabled();
							DemoShell.sound.setEnabled( enabled );
							if ( enabled )
							{
								optionTextIds[ soundOptionIndex ] = 6;
							}
							else
							{
								optionTextIds[ soundOptionIndex ] = 25;
							}
							if ( enabled )
							{
								DemoShell.sound.play( 0 );
								optionIcons[ soundOptionIndex ] = soundOnSelIcon;
								break;
							}
							optionIcons[ soundOptionIndex ] = soundOffSelIcon;
							break;
						}
						if ( optionActions[ selectedIndex ] == OPTION_ABOUT )
						{
							DemoShell.sound.play( 0 );
							aboutLines = fontRenderer.wrapText( TextResource.replaceParam( strings.getLine( 26 ), version ), 10, 230 );
						}
						// For the about action this value is SCREEN_ABOUT.
						setScreen( optionActions[ selectedIndex ] );
						// the next screen change returns to the options
						lastScreen = SCREEN_OPTIONS;
						break;
					case KEY_RIGHT:
						// Left and right move by one and up and down by two, matching the
						// two-per-row grid, clamped to the option count; the icons are refreshed
						// to show the new focus.
						selectedIndex++;
						if ( selectedIndex >= optionIcons.length )
						{
							selectedIndex = optionIcons.length - 1;
						}
						updateOptionIcons( selectedIndex );
						break;
					case KEY_LEFT:
						selectedIndex--;
						if ( selectedIndex < 0 )
						{
							selectedIndex = 0;
						}
						updateOptionIcons( selectedIndex );
						break;
					case KEY_DOWN:
						selectedIndex += 2;
						if ( selectedIndex >= optionIcons.length )
						{
							selectedIndex = optionIcons.length - 1;
						}
						updateOptionIcons( selectedIndex );
						break;
					case KEY_UP:
						selectedIndex -= 2;
						if ( selectedIndex < 0 )
						{
							selectedIndex = 0;
						}
						updateOptionIcons( selectedIndex );
						break;
					default:
						break;
				}
				break;

			case SCREEN_ABOUT:
				switch ( keyCode )
				{
					case KEY_SOFT_RIGHT:
						setScreen( SCREEN_DEMO );
						break;
					case KEY_DOWN:
						// Uses the same test as the down-arrow drawing, so scrolling stops once
						// the arrow would be hidden.
						if ( aboutLines.length > aboutVisibleLines && aboutLines.length - aboutScrollOffset > aboutVisibleLines - 3 )
						{
							aboutScrollOffset++;
						}
						arrowDownSprite.setFrame( 1 );
						break;
					case KEY_UP:
						aboutScrollOffset--;
						if ( aboutScrollOffset < 0 )
						{
							aboutScrollOffset = 0;
						}
						arrowUpSprite.setFrame( 1 );
						break;
					default:
						break;
				}
				// The about screen does not set needsRepaint in paint, so key handling forces the
				// clear here.
				needsRepaint = true;
				break;

			default:
				break;
		}
	}

	public final void keyReleased(int keyCode)
	{
		// Guarded because dispose clears the sprites while a demo game runs.
		if ( !disposed )
		{
			arrowUpSprite.setFrame( 0 );
			arrowDownSprite.setFrame( 0 );
		}
	}

	/**
	 * Creates the demo game for the selected item and hands control to it.
	 */
	private void startDemo()
	{
		// The demo game is chosen by its demo index: 0, 1 or 2. Any other value leads to the upsell
		// screen.
		switch ( selectedCatalogItem )
		{
			case 0:
				System.out.println( "sims3..." );
				DemoShell.game = new FirstDemoGame();
				break;
			case 1:
				System.out.println( "Tetris Refresh..." );
				DemoShell.game = new SecondDemoGame();
				break;
			case 2:
				DemoShell.game = new ThirdDemoGame();
				break;
			default:
				DemoShell.game = null;
				break;
		}
		// The game screen is set before dispose so paint stops drawing shell content; dispose and
		// gc free shell memory before the game starts, and game.start() runs on the thread that
		// called keyPressed.
		if ( DemoShell.game != null )
		{
			setScreen( SCREEN_GAME );
			dispose();
			System.gc();
			System.out.println( "start app" );
			DemoShell.game.start();
			System.out.println( "end start app" );
		}
		else
		{
			// With no game for this index the upsell screen opens, reading demo data with the same
			// index.
			setScreen( SCREEN_DEMO_UPSELL );
		}
	}

	private void updateOptionIcons(int index)
	{
		// Both icons are first reset to unselected, the sound icon matching the current sound
		// state, and then only the focused option gets its selected icon.
		optionIcons[ soundOptionIndex ] = DemoShell.sound.isEnabled() ? soundOnUnselIcon : soundOffUnselIcon;
		optionIcons[ aboutOptionIndex ] = aboutUnselIcon;
		if ( index == soundOptionIndex )
		{
			optionIcons[ soundOptionIndex ] = DemoShell.sound.isEnabled() ? soundOnSelIcon : soundOffSelIcon;
			return;
		}
		if ( index == aboutOptionIndex )
		{
			optionIcons[ aboutOptionIndex ] = aboutSelIcon;
		}
	}

	/**
	 * Every state change goes through here. It resets the marquee and hit-region recording and
	 * remembers the screen being left. A request for SCREEN_GAME only switches to the game screen.
	 */
	public final void setScreen(int screen)
	{
		if ( screen != SCREEN_GAME )
		{
			// Each new screen starts its ticker from the beginning.
			marqueeTime = System.currentTimeMillis();
			marqueeOffset = 0;
			previousScreen = screenState;
			// Region recording restarts for the new screen, and the next paint rebuilds hitRegions
			// from empty.
			keepRegions = false;
			recordRegions = true;
			hitRegions.removeAllElements();
			// A pending lastScreen overrides the requested screen once.
			if ( lastScreen == -1 )
			{
				screenState = screen;
			}
			else
			{
				screenState = lastScreen;
				lastScreen = -1;
			}
			// Returning to the catalog restores the list position. From details it uses the item
			// itself. From upsell it uses the returning demo mapped through demoToCatalogIndex.
			if ( previousScreen == SCREEN_DETAILS && screenState == SCREEN_CATALOG )
			{
				selectedIndex = selectedCatalogItem;
			}
			else if ( previousScreen == SCREEN_DEMO_UPSELL && screenState == SCREEN_CATALOG )
			{
				selectedIndex = demoToCatalogIndex( selectedCatalogItem );
			}
			else
			{
				// Any other change puts focus on the first element; the options screen also
				// refreshes its icons so index 0 shows as selected.
				selectedIndex = 0;
				if ( screenState == SCREEN_OPTIONS )
				{
					updateOptionIcons( selectedIndex );
				}
			}
			needsRepaint = true;
			stateStartTime = System.currentTimeMillis();
			// The about page always opens at its first line.
			aboutScrollOffset = 0;
		}
		else
		{
			// Entering the game screen changes only screenState, so previousScreen, the regions
			// and the selection keep their values.
			screenState = SCREEN_GAME;
		}
	}

	// ************************************************************************
	// Hit regions
	// ************************************************************************

	private void drawRegionImage(Graphics g, Image img, int x1, int y1, int align, int level, HitRegion region)
	{
		// Each recorded ViewConfig stores the drawn rectangle, the align and level values and the
		// target region; the image is drawn with TOP|LEFT anchoring (20).
		if ( recordRegions )
		{
			ViewConfig r = new ViewConfig( x1, y1, align, level, img.getWidth(), img.getHeight(), region );
			hitRegions.addElement( r );
		}
		g.drawImage( img, x1, y1, 20 );
	}

	private void drawWideRegionImage(Graphics g, Image img, int x1, int y1, int align, int level, HitRegion region)
	{
		if ( recordRegions )
		{
			// Enlarges the target by 40 px on each side and 10 px above and below: a 20x20 arrow
			// gets a 100x40 area.
			ViewConfig r = new ViewConfig( x1 - 40, y1 - 10, 0, level, img.getWidth() + 80, img.getHeight() + 20, region );
			hitRegions.addElement( r );
		}
		g.drawImage( img, x1, y1, 20 );
	}

	private void drawTallRegionImage(Graphics g, Image img, int x1, int y1, int align, int level, HitRegion region)
	{
		if ( recordRegions )
		{
			// Enlarges the target by 10 px on each side and 100 px above and below: a 20x20 arrow
			// gets a 40x220 area.
			ViewConfig r = new ViewConfig( x1 - 10, y1 - 100, 0, level, img.getWidth() + 20, img.getHeight() + 200, region );
			hitRegions.addElement( r );
		}
		g.drawImage( img, x1, y1, 20 );
	}

	private void addImageRegion(Image img, int x1, int y1, int align, int level, HitRegion region)
	{
		// Records a target for an image footprint without drawing the image.
		if ( recordRegions )
		{
			ViewConfig r = new ViewConfig( x1, y1, align, level, img.getWidth(), img.getHeight(), region );
			hitRegions.addElement( r );
		}
	}

	private void addRectRegion(int x1, int y1, int x2, int y2, int align, int level, HitRegion region)
	{
		if ( recordRegions )
		{
			// x2 and y2 are used as width and height, as callers pass sizes such as 60 and the bar
			// height.
			ViewConfig r = new ViewConfig( x1, y1, 1, -1, x2, y2, region );
			hitRegions.addElement( r );
		}
	}

	// ************************************************************************
	// Helpers
	// ************************************************************************

	private static void openPlatformUrl( String purchaseUri )
	{
		// Asks the platform to open the link, then ends the MIDlet whether or not the request
		// succeeded; a failure is only printed.
		try
		{
			System.out.println( "dev platformReq start" );
			((MIDlet) DemoShell.instance).platformRequest( purchaseUri );
		}
		catch ( Exception e )
		{
			System.out.println( "dev platformReq" + e );
		}

		((MIDlet) DemoShell.instance).notifyDestroyed();
	}

	private static String replaceIndexPlaceholder( String src, String placeHolder, int index )
	{
		// Replaces the first occurrence of placeHolder and skips exactly one character after it,
		// so the placeholder must be one character long: ("/demo?/sel.png", "?", 2) gives
		// "/demo2/sel.png". Without a match src is returned unchanged.
		String substitute = Integer.toString( index );
		String tempStr = placeHolder;
		int tempInt;
		if (( tempInt = src.indexOf( tempStr )) >= 0 )
		{
			return src.substring( 0, tempInt ) + substitute + src.substring( tempInt + 1 );
		}
		return src;
	}

	private void setErrorMessage(String msg)
	{
		// Passing null removes the message; needsRepaint makes the next frame start from a cleared
		// screen.
		errorMessage = msg;
		needsRepaint = true;
	}
}
