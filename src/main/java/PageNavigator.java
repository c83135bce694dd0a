/*
 * Runs a paged link browser. loadPages builds one page per link from the link resource, and update
 * drives the shown page each frame, turning a confirmed choice into a URL request. paint draws
 * that page between bouncing side arrows, and onKey steps the selection left or right. All state
 * is static and shared: selection names the wanted page (-1 link failed, -2 coming soon), while
 * pageIndex and activePage record the page actually shown, so a change of selection takes effect
 * on the next update. loadPages must run before update, and any nonzero result from update
 * releases the pages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageNavigator implements Runnable
{
	private static Panel   activePage;
	private static Panel[] pages;
	private static String currentUrl;
	private static int    pageIndex;
	private static int    selection;
	private static int    savedSelection;

	public static int     frameTicks;

	private static String[] links;
	private static String[] rawLinks;

	private static Panel     linkFailedPage;
	private static Panel     comingSoonPage;
	private static Image    leftArrow;
	private static Image    rightArrow;

	/**
	 * Returns 0 while browsing, 1 once a URL request succeeded and 2 to leave. When selection
	 * names a page other than activePage, this call only switches to it and activates it; that
	 * page's own update runs from the next call. A non-null choice from the shown page is then
	 * acted on. On coming-soon it restores savedSelection, and on link-failed it leaves. A choice
	 * whose second value is 5 also leaves, a null link opens coming-soon, and any other link is
	 * requested.
	 */
	public static int update(int ms)
	{
		GameMidlet.requestSkip();

		int result = 0;
		frameTicks += ms;

		if (links.length == 0)
		{
			return 2;
		}

		Panel page = null;
		if (selection >= 0)
		{
			page = pages[selection];
		}
		else if (selection == -1)
		{
			page = linkFailedPage;
		}
		else if (selection == -2)
		{
			page = comingSoonPage;
		}

		if ((activePage != null) && (activePage == page))
		{
			int[] choice = activePage.update(ms);
			if (choice != null)
			{
				if (pageIndex < 0)
				{
					if (pageIndex == -2)
					{
						selection = savedSelection;
					}
					else
					{
						result = 2;
					}
				}
				else if (choice[1] == 5)
				{
					result = 2;
				}
				else if ((currentUrl = links[pageIndex]) == null)
				{
					savedSelection = pageIndex;
					selection = -2;
				}
				else
				{
					if (GameMidlet.requestUrl(currentUrl))
					{
						result = 1;
					}
					else
					{
						selection = -1;
					}
				}
			}
		}
		else
		{
			pageIndex = selection;
			activePage = page;
			activePage.activate();
		}

		// Any final result clears the indices and drops the pages, arrows and error pages, so
		// loadPages has to run again before the next update.
		if (result != 0)
		{
			pageIndex = 0;
			selection = 0;

			ResourceLoader.freeMemory();

			activePage = null;
			pages = null;
			linkFailedPage = null;
			comingSoonPage = null;
			leftArrow = null;
			rightArrow = null;
		}

		return result;
	}

	public static void paint(Graphics graphics)
	{
		// Error pages are drawn at full screen with no arrows.
		if (pageIndex < 0)
		{
			if (pageIndex == -1)
			{
				linkFailedPage.draw(graphics, 0, 0);
			}
			if (pageIndex == -2)
			{
				comingSoonPage.draw(graphics, 0, 0);
			}
			return;
		}

		if (activePage != null)
		{
			// The page is shifted right past an arrow; loadPages narrowed its bounds by both arrow
			// widths plus 10.
			activePage.draw(graphics, rightArrow.getWidth() + 5, 0);

			if ((pageIndex < -1) || (links.length <= 1))
			{
				return;
			}

			// arrows bounce horizontally with the frame counter
			int bounce = frameTicks / 120 % 5;
			// The offset grows by one pixel every 120 ms, from 0 to 4, then wraps. At frameTicks
			// 480 it is 4, so the left arrow sits at x 1 and the right arrow's right edge at width
			// - 1.
			graphics.drawImage(leftArrow, 5 - bounce, ResourceLoader.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
			graphics.drawImage(rightArrow, ResourceLoader.getWidth() - 5 + bounce, ResourceLoader.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	/**
	 * Only action 0 is translated through getKeyAction, so other actions never move the selection.
	 * On a link page, key 52 steps back and 54 forward, wrapping at both ends (below 0 goes to the
	 * last page). update switches pages on its next call, and the raw key is always passed on to
	 * the active page.
	 */
	public static void onKey(int keyCode, int action)
	{
		if (activePage != null)
		{
			if (pages != null)
			{
				int key = 0;
				if (action == 0)
				{
					key = ResourceLoader.getKeyAction(keyCode);
				}

				if (pageIndex >= 0)
					if (key == 52)
					{
						if (--selection < 0)
						{
							selection = pages.length - 1;
						}
					}
					else if (key == 54)
					{
						if (++selection > pages.length - 1)
						{
							selection = 0;
						}
					}
			}
			activePage.handleKey(keyCode, action);
		}
	}

	/**
	 * Requests currentUrl, the link last chosen in update, and shows the link-failed page if the
	 * request is refused.
	 */
	public final void run()
	{
		if (!GameMidlet.requestUrl(currentUrl))
		{
			selection = -1;
		}
	}

	// Entries are separated by "!.!"; "none" entries are skipped, empty entries have no link.
	private static String[] buildLinks()
	{
		// A missing resource yields a single "none" entry without setting links or rawLinks.
		String raw = ResourceLoader.getResource(5);
		if (raw == null)
		{
			return new String[] { "none" };
		}

		// Two passes run here. The first counts all entries and the linkable ones; the second
		// splits them into rawLinks. links then keeps every non-"none" entry in order, with
		// parameters appended. For "a!.!none!.!!.!b", total is 4, rawLinks is a, none, nolink, b
		// and links is a plus parameters, null, b plus parameters.
		int linkCount = 0;
		int total = 0;

		for (int pos = 0; pos < raw.length(); )
		{
			total++;

			// A "none" entry is skipped by its length plus the separator; a trailing "none" pushes
			// pos past the end, which ends the loop.
			if ((raw.startsWith("none!.!", pos)) || (raw.substring(pos).equals("none")))
			{
				pos += "none".length() + "!.!".length();
			}
			else
			{
				linkCount++;

				int sep = raw.indexOf("!.!", pos);
				if (sep == -1)
				{
					break;
				}
				pos = sep + "!.!".length();
			}
		}

		if (linkCount == 0)
		{
			return links = rawLinks = new String[0];
		}

		rawLinks = new String[total];

		int start = 0;
		for (int k = 0; k < total; k++)
		{
			int sep = raw.indexOf("!.!", start);
			if (sep == -1)
			{
				sep = raw.length();
			}

			// Adjacent separators give an empty entry, stored as "nolink" so it still gets a page.
			if (start < sep)
			{
				rawLinks[k] = raw.substring(start, sep);
			}
			else
			{
				rawLinks[k] = "nolink";
			}
			start = sep + "!.!".length();
		}

		links = new String[linkCount];

		int outIndex = 0;
		for (int j = 0; j < total; j++)
		{
			if (!"none".equals(rawLinks[j]))
			{
				// Any entry spelled "nolink" also becomes a null link, which update shows as
				// coming soon.
				if ("nolink".equals(rawLinks[j]))
				{
					links[outIndex] = null;
				}
				else
				{
					links[outIndex] = new StringBuffer().append(rawLinks[j]).append("&aid=").append("YOUR_APP_ID").append("&clk=0&car=").append(ResourceLoader.getResource(2)).append("&lng=").append(ResourceLoader.getText(171)).toString();
				}

				outIndex++;
			}
		}

		return links;
	}

	/**
	 * titles, icons, subtitles and subIcons are indexed by raw entry position, "none" entries
	 * included, while pages are filled compactly. Any of these arrays or their elements may be
	 * null. With a sub icon, the icon becomes item 0 and the subtitle item 1; without one, the
	 * subtitle is item 0. The arrows are loaded first because the page width is computed from
	 * their widths.
	 */
	public static void loadPages(String[] titles, Image[] icons, String[] subtitles, Image[] subIcons)
	{
		leftArrow = ResourceLoader.loadImage(131122);
		rightArrow = ResourceLoader.loadImage(131123);

		ResourceLoader.registerSprite(24, 173, null, 0);

		int arrowSpan = leftArrow.getWidth() + rightArrow.getWidth() + 10;

		// buildLinks also fills rawLinks, which the loop below walks.
		pages = new Panel[buildLinks().length];

		int pageSlot = 0;
		for (int linkIndex = 0; linkIndex < rawLinks.length; linkIndex++)
		{
			int hasSub = 0;
			if (!"none".equals(rawLinks[linkIndex]))
			{
				Image icon = null;
				if ((icons != null) && (icons[linkIndex] != null))
				{
					icon = icons[linkIndex];
				}
				String title = null;
				if ((titles != null) && (titles[linkIndex] != null))
				{
					title = titles[linkIndex];
				}
				Image subIcon = null;
				if ((subIcons != null) && (subIcons[linkIndex] != null))
				{
					subIcon = subIcons[linkIndex];
					hasSub = 1;
				}

				String subTitle = null;
				if ((subtitles != null) && (subtitles[linkIndex] != null))
				{
					subTitle = subtitles[linkIndex];
				}
				Panel page = GameMidlet.createSettings();
				page.setGrid(1, 2, hasSub);
				page.setFooter(title, icon);

				if (subIcon != null)
				{
					page.addItem(0, 1, null, new Image[] { subIcon }, 0);
					page.addItem(1, 1, subTitle, null, 0);
				}
				else
				{
					page.addItem(0, 1, subTitle, null, 0);
				}

				page.select(24, 0);
				page.select(5, 1);
				page.setBounds(ResourceLoader.getWidth() - arrowSpan, ResourceLoader.getHeight());

				pages[pageSlot] = page;
				pageSlot++;
			}
		}

		// The coming-soon and link-failed pages span the full width because paint draws them
		// without arrows.
		comingSoonPage = GameMidlet.createSettings();
		comingSoonPage.setGrid(1, 1, 0);
		comingSoonPage.setFooter(ResourceLoader.getText(23), null);
		comingSoonPage.addItem(0, 1, ResourceLoader.getText(172), null, 0);
		comingSoonPage.select(1, 0);
		comingSoonPage.setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());

		linkFailedPage = GameMidlet.createSettings();
		linkFailedPage.setGrid(1, 1, 0);
		linkFailedPage.setFooter(ResourceLoader.getText(23), null);
		linkFailedPage.addItem(0, 1, ResourceLoader.getText(22), null, 0);
		linkFailedPage.select(1, 0);
		linkFailedPage.setBounds(ResourceLoader.getWidth(), ResourceLoader.getHeight());
	}
}
