/*
 * Inspects and rewrites MDM file-download URLs found in text. It extracts file ids, turns legacy
 * '.do' and absolute download links into the modern '/api/v1' form, and fills device udid and
 * '%authtoken%' placeholders. Each operation is an MdmFileDwnldGenMethodType constant: its
 * processFdiom builds a typed model builder from the input and passes it to a private worker, and
 * the public String methods call the constant's process. Regex work is done by inner
 * FileDwnldUrlMatcherApi subclasses, each pairing a pattern with the group number that holds the
 * file id; replaceUsingMatcher walks a matcher's hits and swaps each cleaned hit for that
 * subclass's replacement. Patterns built from the NAT server and port, and the derived https
 * bases, are made on first use and kept in static fields, as is the single instance from
 * getInstance.
 */
package com.me.fdaaa.mdm;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.NatModel;
import com.me.dmj.core.serialize.Byter;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class FdaaaMdmUtil
{
	/**
	 * Lower-case fragments searched for by getModernUrlByPickingBaseUrl. 'getfile' is tested
	 * first, and neither agent fragment contains it, so '/getfiles.do' picks the server base while
	 * '/getmfile.do' and '/getmemdmfiles/' pick the agent base.
	 */
	private static final String SERVER_FILE_DWNLD_INDICATOR = "getfile";
	private static final String LEGACY_AGENT_FILE_DWNLD_INDICATOR = "getmfile";
	private static final String MODERN_AGENT_FILE_DWNLD_INDICATOR = "getmemdmfile";
	/**
	 * Relative modern bases. getModernUrl tells server urls from agent urls by checking whether
	 * its base contains one of these. That also works for the full https bases from
	 * getFullModernFileDwnldBase, because they end in the same paths.
	 */
	public static final String SERVER_FILE_DWNLD_URL = "/api/v1/mdm/getfiles";
	public static final String AGENT_FILE_DWNLD_URL = "/api/v1/mdm/getmemdmfiles";

	/**
	 * Compiled by the full and template matchers on their first getPattern call and reused after
	 * that; the full ones embed the NAT server and port as read at that moment.
	 */
	private static Pattern legacyFileDwnldFullPattern = null;
	private static Pattern legacyFileDwnldTemplatePattern = null;
	private static Pattern modernFileDwnldFullPattern = null;
	private static Pattern modernFileDwnldTemplatePattern = null;

	/**
	 * The first group takes the digits of the file id. The second takes what follows, trying in
	 * order: up to and including the first double quote, up to a '</' after a CDATA end, up to a
	 * plain '</', or else the rest of the input. For '12&a=b"/>' the id is 12 and the params are
	 * '&a=b"', whose quote doRegexMatchSanitization strips later.
	 */
	protected static final String FILE_ID_AND_PARAMS_REGEX = "(\\d+)(.*?\"|.*?]]></|.*?</|.*)";
	/**
	 * Udid placeholder wrapped in underscores. replaceTokenUdid swaps it for '_' + udid + '_'
	 * before it handles any other '%deviceudid%', so the underscores are kept and no '&udid=' text
	 * lands inside them.
	 */
	private static final String DS_DEVICE_UDID = "_%deviceudid%_";
	/**
	 * Matches '/getfile.do', '/getfiles.do', '/getmfile(s).do' and '/getmemdmfile(s).do', followed
	 * by '?fid=' or '?&fid='. Its capture groups are (m|memdm), (s), the file id and the params,
	 * so the id is group 3 when nothing is put in front.
	 */
	private static final String CORE_LEGACY_FILE_DWNLD_REGEX = "/get(m|memdm)?file(s)?\\.do\\?&?fid=" + FILE_ID_AND_PARAMS_REGEX;
	/**
	 * Matches '/api/v1/', an optional 'mdm/', then 'getfiles', 'getmfiles' or 'getmemdmfiles' and
	 * '/<id>'. Its groups are (mdm/), (m|memdm), the id and the params, so the id is again group 3
	 * on its own.
	 */
	protected static final String CORE_MODERN_FILE_DWNLD_REGEX = "/api/v1/(mdm/)?get(m|memdm)?files/" + FILE_ID_AND_PARAMS_REGEX;

	public static final String FULL_CLASS_NAME = FdaaaMdmUtil.class.getName();

	/**
	 * Anchored with '^', so the context matchers accept only input that begins with the path, such
	 * as '/getmfile.do?fid=7'. The '(?i)' after the anchor makes the rest case-insensitive.
	 */
	private static final Pattern LEGACY_FILE_DWNLD_CNTXT_PATTERN = Pattern.compile("^(?i)" + CORE_LEGACY_FILE_DWNLD_REGEX);
	protected static final Pattern MODERN_FILE_DWNLD_CNTXT_PATTERN = Pattern.compile("^(?i)" + CORE_MODERN_FILE_DWNLD_REGEX);
	/**
	 * Unanchored and case-sensitive, and accepts only the agent form 'getmemdmfiles'.
	 * UdidAppenderMatcher can therefore rewrite every agent url inside larger text. Its groups are
	 * (mdm/), the id and the params.
	 */
	private static final Pattern FINAL_MODERN_FILE_DWNLD_PATTERN = Pattern.compile("/api/v1/(mdm/)?getmemdmfiles/" + FILE_ID_AND_PARAMS_REGEX);

	/**
	 * Replaced as one unit so that the '&' already in the text does not end up next to the '&'
	 * that starts '&udid='; a bare '%deviceudid%' is handled after it.
	 */
	private static final String PARAM_DY_DEVICE_UDID = "&%deviceudid%";

	private static String natAddress = null;
	private static Integer natHttpsPort = null;
	/**
	 * Caches for the regex host prefixes. Each is rebuilt only while empty, so the server and port
	 * read on first use stay in effect for the life of the class.
	 */
	private static String serverBaseRegex = null;
	private static String serverTemplateBaseRegex = null;
	/**
	 * Full https download bases, built from DmjUtil.getServerHttpsUrl on first use and kept for
	 * later calls; see getFullModernFileDwnldBase.
	 */
	private static String fullBaseForDwnld = null;
	private static String fullAgentBaseForDwnld = null;
	private static String fullServerBaseForDwnld = null;

	/**
	 * Returns every FdAaaMdmModule constant, or null when any element of values() is null; a null
	 * array is only logged and then returned as it is. The counts are logged in a finally block,
	 * so they are written even if the loop throws.
	 */
	public FdAaaMdmModule[] getMdmFdModules()
	{
		FdAaaMdmModule[] ar = FdAaaMdmModule.values();
		if (ar != null)
		{
			int nullCount = 0;
			int arLen = 0;
			try
			{
				arLen = ar.length;
				for (FdAaaMdmModule md : ar)
				{
					if (md == null)
					{
						++nullCount;
					}
				}
			}
			finally
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "arLen:{0}, nullCount:{1}", new Object[] { arLen, nullCount });
			}

			if (nullCount > 0)
			{
				return null;
			}
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.SEVERE, "FdAaaMdmModule ar is null");
		}
		return ar;
	}

	/**
	 * Set only when DmjUtil.isCsez() holds and the collector class loads. Otherwise it is null,
	 * and collect and stopCollectorIOObj then do nothing.
	 */
	protected final IoCollector<FileDwnldIoModel> ioCollectorObj;

	/**
	 * Loads the collector by class name through Class.newInstance, which needs a public
	 * no-argument constructor. Any failure is logged at INFO and leaves the field null. The
	 * finally block assigns the final field exactly once on every path.
	 */
	protected FdaaaMdmUtil()
	{
		IoCollector<FileDwnldIoModel> iocTemp = null;
		try
		{
			if (DmjUtil.isCsez())
			{
				iocTemp = (IoCollector<FileDwnldIoModel>) Class.forName("com.me.fdaaa.mdm.test.FileDwnldIoCollector").newInstance();
			}
		}
		catch (Exception e)
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "ioCollectorObj not present");
		}
		finally
		{
			ioCollectorObj = iocTemp;
		}
	}

	private static FdaaaMdmUtil fdaaaMdmUtil = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards. The
	 * constructor is protected, so subclasses can still create their own.
	 */
	public static FdaaaMdmUtil getInstance()
	{
		if (fdaaaMdmUtil == null)
		{
			fdaaaMdmUtil = new FdaaaMdmUtil();
		}
		return fdaaaMdmUtil;
	}

	private String getServerBaseRegex() throws Exception
	{
		if (MDMUtil.isStringEmpty(serverBaseRegex))
		{
			NatModel natModel = DmjUtil.getNatModel();
			StringBuilder sb = new StringBuilder("(?i)https:\\/\\/");
			sb.append(natModel.getServer());
			sb.append("(:");
			sb.append(natModel.getHttpsPort());
			sb.append(")?");
			serverBaseRegex = sb.toString();
		}
		return serverBaseRegex;
	}

	private String getServerTemplateBaseRegex() throws Exception
	{
		if (MDMUtil.isStringEmpty(serverTemplateBaseRegex))
		{
			StringBuilder sb = new StringBuilder("(?i)https:\\/\\/");
			sb.append("%ServerName%");
			sb.append("(:");
			sb.append("%ServerPort%");
			sb.append(")?");
			serverTemplateBaseRegex = sb.toString();
		}
		return serverTemplateBaseRegex;
	}

	// strips a leading '?', quotes and xml closing fragments captured by the regex, optionally the service param too
	protected final String doRegexMatchSanitization(String input, boolean doServiceSanitization)
	{
		secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "doRegexMatchSanitization", "before preliminary sanitization: |{0}|", input);
		// A leading '?' comes from the modern form, where the params follow '/<id>?'. For '?a=b'
		// this leaves 'a=b', which getAdditionalParamsFromMatcher later prefixes with '&'.
		input = input.startsWith("?") ? input.substring(1) : input;
		input = input.replace("\"", "");
		input = input.replace("]]></", "");
		input = input.replace("</", "");
		if (doServiceSanitization)
		{
			// A double-escaped 'service=mdm' is left whole; the plain replacements below would
			// otherwise cut 'service=mdm' out of it and leave '&amp;amp;' behind.
			if (input.contains("&amp;amp;service=mdm"))
			{
				FDAAAutil.LOGGER.log(Level.INFO, "input contains &amp;amp;service=mdm");
			}
			else
			{
				// The form that carries its '&' is removed first, so the separator goes with it;
				// for example '&a=b&service=mdm' becomes '&a=b'. getModernUrl adds 'service=mdm'
				// back.
				input = input.replace("&service=mdm", "");
				input = input.replace("service=mdm", "");
			}
		}
		// Only a lone '&' is collapsed: 'service=mdm&' reduces to '&' and then to empty. Longer
		// leftovers are returned as they are.
		input = input.equals("&") ? "" : input;
		secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "doRegexMatchSanitization", "after preliminary sanitization: |{0}|", input);
		return input;
	}

	/**
	 * Wraps a stateful java.util.regex.Matcher built over the input given at construction; find
	 * advances it, and group reads the most recent successful find. As a non-static inner class,
	 * it lets subclasses reach the outer instance's helpers, such as getModernUrl.
	 */
	protected abstract class FileDwnldUrlMatcherApi
	{
		/**
		 * Number of successful finds so far, logged by replaceUsingMatcher when it finishes.
		 */
		private int matchCount = 0;
		protected final Matcher matcher;

		/**
		 * getPattern runs here, before a subclass constructor assigns its own fields such as
		 * encapiKey, so an override must not read those fields.
		 */
		protected FileDwnldUrlMatcherApi(String inputUrl) throws Exception
		{
			Pattern pattern = getPattern();
			matcher = pattern.matcher(inputUrl);
		}

		protected abstract Pattern getPattern() throws Exception;

		/**
		 * The count is raised in finally only when a match was found, so a find that throws leaves
		 * the count unchanged.
		 */
		private boolean find()
		{
			boolean found = false;
			try
			{
				found = matcher.find();
			}
			finally
			{
				if (found)
				{
					matchCount++;
				}
			}
			return found;
		}

		/**
		 * Valid only after find returned true; otherwise Matcher.group throws
		 * IllegalStateException. Callers in this class call it only after a successful find.
		 */
		private String group(int group)
		{
			return matcher.group(group);
		}

		protected abstract int getFileIdGroup();

		/**
		 * Every subclass here places the params group right after the id group, so none of them
		 * overrides this.
		 */
		protected int getAdditionalParamsGroup()
		{
			return getFileIdGroup() + 1;
		}

		/**
		 * Default kept by the context matchers, which are read through getMatcher and never passed
		 * to replaceUsingMatcher. In the overrides, the second argument is a full download base
		 * for the url matchers and a udid for UdidAppenderMatcher.
		 */
		protected String getReplacementFor(String group, String replacementHelper)
		{
			return null;
		}

		public final int getMatchCount()
		{
			return matchCount;
		}

		public abstract FileDwnldMatchRegexType getMatchRegexType();
	}

	// @formatter:off
	private class LegacyFileDwnldUrlCntxtMatcher extends FileDwnldUrlMatcherApi
	{
		private LegacyFileDwnldUrlCntxtMatcher(String inputUrl) throws Exception
		{
			super(inputUrl);
		}

		@Override
		protected Pattern getPattern()
		{
			return LEGACY_FILE_DWNLD_CNTXT_PATTERN;
		}

		@Override
		protected int getFileIdGroup()
		{
			// Groups 1 and 2 are (m|memdm) and (s) from the legacy regex.
			return 3;
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.LEGACY_FILE_DWNLD_CNTXT_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class ModernFileDwnldUrlCntxtMatcher extends FileDwnldUrlMatcherApi
	{
		private ModernFileDwnldUrlCntxtMatcher(String inputUrl) throws Exception
		{
			super(inputUrl);
		}

		@Override
		protected Pattern getPattern()
		{
			return MODERN_FILE_DWNLD_CNTXT_PATTERN;
		}

		@Override
		protected int getFileIdGroup()
		{
			// Groups 1 and 2 are (mdm/) and (m|memdm) from the modern regex.
			return 3;
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.MODERN_FILE_DWNLD_CNTXT_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class LegacyFileDwnldUrlFullMatcher extends FileDwnldUrlMatcherApi
	{
		/**
		 * Passed on to getModernUrl as the device api key. It is assigned after super(...), so it
		 * is still null while getPattern runs.
		 */
		private final String encapiKey;

		private LegacyFileDwnldUrlFullMatcher(String inputUrl, String encapiKey) throws Exception
		{
			super(inputUrl);
			this.encapiKey = encapiKey;
		}

		@Override
		protected Pattern getPattern() throws Exception
		{
			if (legacyFileDwnldFullPattern == null)
			{
				// The appended double quote means a legacy full url matches only where a quote
				// follows its params; the modern full regex has no such suffix.
				String regex = getServerBaseRegex() + CORE_LEGACY_FILE_DWNLD_REGEX + "\"";
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "legacy file dwnld full pattern regex : {0}", regex);
				legacyFileDwnldFullPattern = Pattern.compile(regex);
			}
			return legacyFileDwnldFullPattern;
		}

		@Override
		protected int getFileIdGroup()
		{
			// Group 1 is the optional port from the server base regex, followed by (m|memdm), (s)
			// and then the id.
			return 4;
		}

		@Override
		protected String getReplacementFor(String group, String baseUrl)
		{
			// The cleaned group is ignored. getModernUrl reads the id and params from this
			// matcher's current find and joins them to baseUrl, the full https base chosen by
			// attemptFullRegexReplacement.
			return getModernUrl(this, baseUrl, encapiKey);
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.LEGACY_FILE_DWNLD_FULL_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class LegacyFileDwnldUrlTemplateMatcher extends LegacyFileDwnldUrlFullMatcher
	{
		private LegacyFileDwnldUrlTemplateMatcher(String inputUrl, String encapiKey) throws Exception
		{
			super(inputUrl, encapiKey);
		}

		@Override
		protected Pattern getPattern() throws Exception
		{
			// The template base also has exactly one capture group, '(:%ServerPort%)?', so the
			// inherited id group 4 still fits.
			if (legacyFileDwnldTemplatePattern == null)
			{
				String regex = getServerTemplateBaseRegex() + CORE_LEGACY_FILE_DWNLD_REGEX + "\"";
				FDAAAutil.LOGGER.log(Level.INFO, "legacy file dwnld template pattern regex : {0}", regex);
				legacyFileDwnldTemplatePattern = Pattern.compile(regex);
			}
			return legacyFileDwnldTemplatePattern;
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.LEGACY_FILE_DWNLD_TEMPLATE_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class ModernFileDwnldUrlFullMatcher extends FileDwnldUrlMatcherApi
	{
		private final String encapiKey;

		private ModernFileDwnldUrlFullMatcher(String inputUrl, String encapiKey) throws Exception
		{
			super(inputUrl);
			this.encapiKey = encapiKey;
		}

		@Override
		protected Pattern getPattern() throws Exception
		{
			if (modernFileDwnldFullPattern == null)
			{
				String regex = getServerBaseRegex() + CORE_MODERN_FILE_DWNLD_REGEX;
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "modern file dwnld full pattern regex : {0}", regex);
				modernFileDwnldFullPattern = Pattern.compile(regex);
			}
			return modernFileDwnldFullPattern;
		}

		@Override
		protected int getFileIdGroup()
		{
			// Group 1 is the optional port, followed by (mdm/), (m|memdm) and then the id.
			return 4;
		}

		@Override
		protected String getReplacementFor(String group, String baseUrl)
		{
			return getModernUrl(this, baseUrl, encapiKey);
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.MODERN_FILE_DWNLD_FULL_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class ModernFileDwnldUrlTemplateMatcher extends ModernFileDwnldUrlFullMatcher
	{
		private ModernFileDwnldUrlTemplateMatcher(String inputUrl, String encapiKey) throws Exception
		{
			super(inputUrl, encapiKey);
		}

		@Override
		protected Pattern getPattern() throws Exception
		{
			if (modernFileDwnldTemplatePattern == null)
			{
				String regex = getServerTemplateBaseRegex() + CORE_MODERN_FILE_DWNLD_REGEX;
				FDAAAutil.LOGGER.log(Level.INFO, "modern file dwnld template pattern regex : {0}", regex);
				modernFileDwnldTemplatePattern = Pattern.compile(regex);
			}
			return modernFileDwnldTemplatePattern;
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.MODERN_FILE_DWNLD_TEMPLATE_MATCHER;
		}
	}
	// @formatter:on

	// @formatter:off
	private class UdidAppenderMatcher extends FileDwnldUrlMatcherApi
	{
		/**
		 * Taken from the builder's encoded-url flag. When true, '&udid=...' is passed through
		 * escapeXml, giving '&amp;udid=...'.
		 */
		private final boolean encodeParam;

		private UdidAppenderMatcher(String inputUrl, boolean urlEscaped) throws Exception
		{
			super(inputUrl);
			this.encodeParam = urlEscaped;
		}

		@Override
		protected Pattern getPattern()
		{
			// Agent urls only. The match starts at '/api/v1/', so group(0) never includes the
			// scheme or host.
			return FINAL_MODERN_FILE_DWNLD_PATTERN;
		}

		@Override
		protected int getFileIdGroup()
		{
			// Group 1 is the optional 'mdm/', so the id is group 2.
			return 2;
		}

		/**
		 * Returns the match unchanged when the udid is itself the placeholder; otherwise it fills
		 * in or appends '&udid=<udid>'. With udid 'U1',
		 * '/api/v1/mdm/getmemdmfiles/42?x=1&%deviceudid%' becomes '...?x=1&udid=U1'.
		 * '/api/v1/mdm/getmemdmfiles/42?service=mdm', which has no placeholder, gets '&udid=U1'
		 * appended unless it is already there. The group arrives already cleaned of quotes and
		 * closing tags.
		 */
		@Override
		protected String getReplacementFor(String group, String udId)
		{
			String replacement = group;
			if (!MDMUtil.isStringEmpty(udId))
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "replacement udid is not empty");
				if (udId.equals("%deviceudid%"))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "replacement udid itself is a placeholder so not doing anything");
				}
				else
				{
					String finalUdId = "&udid=" + udId;
					if (encodeParam)
					{
						finalUdId = StringEscapeUtils.escapeXml(finalUdId);
					}

					if (replacement.contains(PARAM_DY_DEVICE_UDID))
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "contains : {0}", PARAM_DY_DEVICE_UDID);
						replacement = replacement.replace(PARAM_DY_DEVICE_UDID, finalUdId);
					}
					else if (replacement.contains("%deviceudid%"))
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "contains : {0}", "%deviceudid%");
						replacement = replacement.replace("%deviceudid%", finalUdId);
					}
					else if (replacement.startsWith("http") || replacement.startsWith("/"))
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "startsWith : {0}", replacement.charAt(0));
						if (!replacement.contains(finalUdId))
						{
							FDAAAutil.REGEX_LOGGER.log(Level.INFO, " not contains : {0}", finalUdId);
							replacement = replacement + finalUdId;
						}
						else
						{
							FDAAAutil.REGEX_LOGGER.log(Level.INFO, "already contains : {0}", finalUdId);
						}
					}
					else
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "no change being done");
					}
				}

			}
			else
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "replacement udid is empty");
				// An empty udid just drops the placeholder, so '?x=1&%deviceudid%' becomes
				// '?x=1&'.
				replacement = replacement.replace("%deviceudid%", "");
			}

			return replacement;
		}

		@Override
		public FileDwnldMatchRegexType getMatchRegexType()
		{
			return MdmFileDwnldMatchRegex.UDID_APPENDER_MATCHER;
		}
	}
	// @formatter:on

	// substitutes the device udid for the DS placeholder first, then for any remaining udid placeholder as a url param
	protected final String replaceTokenUdid(String placeHolderURL, boolean encode, String udId)
	{
		// The steps run in a fixed order: the underscore-wrapped placeholder first, then
		// '&%deviceudid%', then any bare '%deviceudid%'. With udid 'U1',
		// '/d/_%deviceudid%_/f?a=1&%deviceudid%' becomes '/d/_U1_/f?a=1&udid=U1'. A udid equal to
		// the placeholder leaves the url untouched.
		if (!MDMUtil.isStringEmpty(udId))
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "udid is not empty");
			if (placeHolderURL.contains("%deviceudid%"))
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input contains udid placeholder : {0}", "%deviceudid%");
				if (udId.equals("%deviceudid%"))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "udid:{0} is a placeholder value, so not replacing", udId);
				}
				else
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "udid is not a placeholder value, so replacing");
					// This runs before the param forms; the bare replacement below would otherwise
					// turn '_%deviceudid%_' into '_&udid=U1_'.
					if (placeHolderURL.contains(DS_DEVICE_UDID))
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input contains DS udid placeholder : {0}", DS_DEVICE_UDID);
						placeHolderURL = placeHolderURL.replace(DS_DEVICE_UDID, "_" + udId + "_");
					}
					else
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input does not contain DS udid placeholder : {0}", DS_DEVICE_UDID);
					}

					if (placeHolderURL.contains("%deviceudid%"))
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input contains udid placeholder : {0} even after doing ds replacement", "%deviceudid%");
						String finalUdId = "&udid=" + udId;
						// The udid param is XML-escaped for URLs that are embedded in XML, so "&"
						// becomes "&amp;".
						if (encode)
						{
							finalUdId = StringEscapeUtils.escapeXml(finalUdId);
						}
						if (placeHolderURL.contains(PARAM_DY_DEVICE_UDID))
						{
							FDAAAutil.LOGGER.log(Level.INFO, "input contains Param udid placeholderA : {0}", PARAM_DY_DEVICE_UDID);
							placeHolderURL = placeHolderURL.replace(PARAM_DY_DEVICE_UDID, finalUdId);
						}
						// A placeholder with no '&' in front still becomes a full param, so
						// '?%deviceudid%' turns into '?&udid=U1'.
						if (placeHolderURL.contains("%deviceudid%"))
						{
							FDAAAutil.LOGGER.log(Level.INFO, "input still contains udid placeholderB : {0}", "%deviceudid%");
							placeHolderURL = placeHolderURL.replace("%deviceudid%", finalUdId);
						}
					}
					else
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input does not contain udid placeholder : {0} after doing ds replacement", "%deviceudid%");
					}
				}
			}
			else
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "input does not contain udid placeholder : {0}", "%deviceudid%");
			}
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "udid is empty");
			// With no udid, every placeholder is removed, including the underscore one:
			// '_%deviceudid%_' becomes '__', and '&%deviceudid%' leaves a lone '&'.
			placeHolderURL = placeHolderURL.replace("%deviceudid%", "");
		}
		return placeHolderURL;
	}

	/**
	 * Each constant names one operation and carries a byte id. processFdiom turns a raw input and
	 * positional extra parameters into the operation's model builder and runs the worker; build
	 * turns that builder into the finished model.
	 */
	enum MdmFileDwnldGenMethodType implements FileDwnldGenMethodType
	{
		// @formatter:off
		GET_FILE_ID((byte) 0x01),
		GET_MODERN_URL_FROM_LEGACY_URL((byte) 0x02), 
		SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL((byte) 0x03);
		// @formatter:on

		private Byter byter;
		private final byte type;

		private MdmFileDwnldGenMethodType(byte type)
		{
			this.type = type;
		}

		private MdmFileDwnldGenMethodType()
		{
			this((byte) -1);
		}

		/**
		 * Linear search over the constants by byte id; an unknown id gives null.
		 */
		public static MdmFileDwnldGenMethodType get(byte typeId)
		{
			MdmFileDwnldGenMethodType[] methodTypes = values();
			for (MdmFileDwnldGenMethodType methodType : methodTypes)
			{
				if (methodType.type == typeId)
				{
					return methodType;
				}
			}
			return null;
		}

		@Override
		public byte getType()
		{
			return type;
		}

		@Override
		public final Byter byteObj() throws IOException
		{
			if (byter == null)
			{
				byter = FileDwnldGenMethodType.super.byteObj();
			}
			return byter;
		}

		/**
		 * Casts the builder to the concrete type for this constant, so a builder from another
		 * operation causes a ClassCastException.
		 */
		@Override
		public FileDwnldIoModel build(FileDwnldIoModel.Builder fdiomBuilder)
		{
			switch (this)
			{
			case GET_FILE_ID:
			{
				return ((GetFileIdModel.Builder) fdiomBuilder).build();
			}
			case GET_MODERN_URL_FROM_LEGACY_URL:
			{
				return ((GetModernUrlFromLegacyUrlModel.Builder) fdiomBuilder).build();
			}
			case SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL:
			{
				return ((SetDeviceUdidInModernAgentDwnldUrlModel.Builder) fdiomBuilder).build();
			}
			default:
			{
				return null;
			}
			}
		}

		/**
		 * The instance argument lets the enum call the private workers of a given FdaaaMdmUtil.
		 * additionalParams is positional, and its layout depends on the constant; GET_FILE_ID
		 * ignores it.
		 */
		@Override
		public <Z extends FileDwnldIoModel> FileDwnldIoModel.Builder processFdiom(FdaaaMdmUtil instance, String input, Object[] additionalParams) throws Exception
	{
			switch (this)
			{
			case GET_FILE_ID:
	{
					// @formatter:off
					GetFileIdModel.Builder ioObj = GetFileIdModel.newBuilder();
					ioObj.setInput(input);
					secureLog(FDAAAutil.REGEX_LOGGER, ioObj.getClass().getName(), "processFdiomA1", "{0}", ioObj);
					return instance.getFileId(ioObj);
					// @formatter:on
			}
			// Expects [0] a Boolean isServer, which may be null to let the url choose the base,
			// and [1] the device api key.
			case GET_MODERN_URL_FROM_LEGACY_URL:
	{
					// @formatter:off
					Boolean isServer = (Boolean) additionalParams[0];
					String deviceApiKey = (String) additionalParams[1];

					GetModernUrlFromLegacyUrlModel.Builder ioObj = GetModernUrlFromLegacyUrlModel.newBuilder();
					ioObj.setServer(isServer).setDeviceApiKey(deviceApiKey).setInput(input);
					secureLog(FDAAAutil.REGEX_LOGGER, ioObj.getClass().getName(), "processFdiomA3", "{0}", ioObj);
					return instance.getModernUrlFromLegacyUrl(ioObj);
					// @formatter:on
			}
			case SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL:
	{
					// @formatter:off
					boolean encodedUrl = (Boolean) additionalParams[0];
					String udId = (String) additionalParams[1];
					
					SetDeviceUdidInModernAgentDwnldUrlModel.Builder ioObj = SetDeviceUdidInModernAgentDwnldUrlModel.newBuilder();
					ioObj.setUdid(udId).setEncodedUrl(encodedUrl).setInput(input);
					secureLog(FDAAAutil.REGEX_LOGGER, ioObj.getClass().getName(), "processFdiomA2", "{0}", ioObj);
					return instance.setDeviceUdidInModernAgentDwnldUrl(ioObj);
					// @formatter:on
	}
			default:
	{
					return null;
	}
	}
	}
	}

	// @formatter:off
	private SetDeviceUdidInModernAgentDwnldUrlModel.Builder setDeviceUdidInModernAgentDwnldUrl(SetDeviceUdidInModernAgentDwnldUrlModel.Builder fdiomB) throws Exception
	// @formatter:on
	{
		// The finally block records the output and matcher on the builder even when an exception
		// escapes. The output is then null, and the matcher is null too if its constructor threw.
		String output = null;
		UdidAppenderMatcher uam = null;
		try
		{
			String udId = fdiomB.getUdid();
			String input = fdiomB.getInput();
			boolean encodeParam = fdiomB.isEncodedUrl();

			uam = new UdidAppenderMatcher(input, encodeParam);
			// Agent download urls are rewritten through the matcher first. replaceTokenUdid then
			// handles any placeholders still left in the text, such as ones outside those urls.
			output = replaceUsingMatcher(uam, udId, input);
			output = replaceTokenUdid(output, encodeParam, udId);
		}
		finally
		{
			fdiomB.setOutput(output).addMatcher(uam);
		}
		return fdiomB;
	}

	/**
	 * The flag and the udid are passed in the order processFdiom reads them for this constant.
	 */
	@Deprecated
	public String setDeviceUdidInModernAgentDwnldUrl(String input, boolean encodeurl, @Deprecated String udid)
	{
		return MdmFileDwnldGenMethodType.SET_DEVICE_UDID_IN_MODERN_AGENT_DWNLD_URL.process(this, input, encodeurl, udid);
	}

	// @formatter:off
	private GetModernUrlFromLegacyUrlModel.Builder getModernUrlFromLegacyUrl(GetModernUrlFromLegacyUrlModel.Builder fdiomB) throws Exception
	// @formatter:on
	{
		// Order matters: the context-path step sets the output, the full-url step rewrites that
		// output, and the key step works on the result. The key step passes
		// exactMatcherReplacement as false, so it only fills a '%authtoken%' placeholder and never
		// appends the key.
		String deviceApiKey = fdiomB.getDeviceApiKey();
		attemptModernUrlGenUsingContextPath(fdiomB);
		attemptFullRegexReplacement(fdiomB);

		if (!MDMUtil.isStringEmpty(deviceApiKey))
		{
			String output = doEncapiKeyReplacement(fdiomB.getOutput(), fdiomB.getDeviceApiKey(), "modernUrl", false);
			fdiomB.setOutput(output);
		}
		return fdiomB;
	}

	/**
	 * A null isServer makes the context-path step pick the base from the url text. The full-url
	 * step then treats null as false and uses the agent base.
	 */
	public String getModernUrlFromLegacyUrl(String input, Boolean isServer, @Deprecated String deviceApiKey)
	{
		return MdmFileDwnldGenMethodType.GET_MODERN_URL_FROM_LEGACY_URL.process(this, input, isServer, deviceApiKey);
	}

	/**
	 * With both extras null: relative paths get a self-detected base, full urls get the agent
	 * base, and no key is applied.
	 */
	public String getModernUrlFromLegacyUrl(String input)
	{
		return getModernUrlFromLegacyUrl(input, null, null);
	}

	// @formatter:off
	private GetFileIdModel.Builder getFileId(GetFileIdModel.Builder fdiomB) throws Exception
	// @formatter:on
	{
		// The output stays null when the input begins with neither download path.
		String fileId = null;
		FileDwnldUrlMatcherApi matcher = null;
		try
		{
			String input = fdiomB.getInput();
			matcher = getMatcher(input);
			fileId = getFileIdFromMatcher(matcher);
		}
		finally
		{
			fdiomB.setOutput(fileId).addMatcher(matcher);
		}

		return fdiomB;
	}

	public String getFileId(String input) throws Exception
	{
		return MdmFileDwnldGenMethodType.GET_FILE_ID.process(this, input);
	}

	private FileDwnldUrlMatcherApi getMatcher(String inputUrl) throws Exception
	{
		secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "getMatcher", "input url : {0}", inputUrl);
		FileDwnldUrlMatcherApi matcher = null;
		FileDwnldUrlMatcherApi legacyfileDwnldCntxtUrlMatcher = new LegacyFileDwnldUrlCntxtMatcher(inputUrl);
		FileDwnldUrlMatcherApi modernfileDwnldCntxtUrlMatcher = new ModernFileDwnldUrlCntxtMatcher(inputUrl);
		if (legacyfileDwnldCntxtUrlMatcher.find())
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "legacy pattern matched");
			matcher = legacyfileDwnldCntxtUrlMatcher;
		}
		else if (modernfileDwnldCntxtUrlMatcher.find())
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "modern pattern matched");
			matcher = modernfileDwnldCntxtUrlMatcher;
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "no pattern match found");
		}
		return matcher;
	}

	/**
	 * Builds '<base>/<id>?' followed by 'service=mdm' and the params. With base
	 * '/api/v1/mdm/getmemdmfiles' and a match on '/getmfile.do?fid=42&a=b', the result is
	 * '/api/v1/mdm/getmemdmfiles/42?&service=mdm&a=b'.
	 */
	private String getModernUrl(FileDwnldUrlMatcherApi matcher, String baseUrl, String encapiKey)
	{
		// @formatter:off
		if (!baseUrl.contains(AGENT_FILE_DWNLD_URL))
		{
			// The key is used only with agent bases. For any other base it is dropped before the
			// params are read, so no key is added to them.
			encapiKey = null;
		}
		String fileIdStr = getFileIdFromMatcher(matcher);
		String additionalParams = getAdditionalParamsFromMatcher(matcher, encapiKey);
		StringBuilder modernUrlBuilder = new StringBuilder();
		// On SAS, server-file bases go to the file access API with the id and IS_SERVER set, and
		// the matched params are not carried over. Every other base is built the same way as in
		// the non-SAS branch.
		if (CustomerInfoUtil.isSAS())
		{
			if (baseUrl.contains(AGENT_FILE_DWNLD_URL) || !baseUrl.contains(SERVER_FILE_DWNLD_URL))
			{
				modernUrlBuilder.append(baseUrl);
				modernUrlBuilder.append("/");
				modernUrlBuilder.append(fileIdStr);
				modernUrlBuilder.append("?");
				// Sanitization strips plain 'service=mdm' from the params, so it is normally added
				// back here. A kept double-escaped '&amp;amp;service=mdm' satisfies this check and
				// suppresses the addition.
				if (!additionalParams.contains("service=mdm"))
				{
					modernUrlBuilder.append("&service=mdm");
				}
				modernUrlBuilder.append(additionalParams);
			}
			else
			{
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("DFS_FILE_ID", fileIdStr);
				hm.put("IS_SERVER", true);
				String constructedUrl = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm);
				modernUrlBuilder.append(constructedUrl);
			}
		}
		else
		{
			modernUrlBuilder.append(baseUrl);
			modernUrlBuilder.append("/");
			modernUrlBuilder.append(fileIdStr);
			modernUrlBuilder.append("?");
			if (!additionalParams.contains("service=mdm"))
			{
				modernUrlBuilder.append("&service=mdm");
			}
			modernUrlBuilder.append(additionalParams);
		}
		// @formatter:on
		return modernUrlBuilder.toString();
	}

	/**
	 * Picks the base from text in the url, defaulting to the server base when neither indicator
	 * appears. Lower-casing is only for detection; for example '/GetMFile.do?fid=3' contains
	 * 'getmfile' and gets the agent base.
	 */
	private String getModernUrlByPickingBaseUrl(FileDwnldUrlMatcherApi matcher, String url, String encapiKey)
	{
		url = url.toLowerCase();
		String baseUrl = SERVER_FILE_DWNLD_URL;
		if (url.contains(SERVER_FILE_DWNLD_INDICATOR))
		{
			baseUrl = SERVER_FILE_DWNLD_URL;
		}
		else if (url.contains(LEGACY_AGENT_FILE_DWNLD_INDICATOR) || url.contains(MODERN_AGENT_FILE_DWNLD_INDICATOR))
		{
			baseUrl = AGENT_FILE_DWNLD_URL;
		}
		FDAAAutil.REGEX_LOGGER.log(Level.INFO, "baseUrl:{0} picked through self detection", baseUrl);
		return getModernUrl(matcher, baseUrl, encapiKey);
	}

	/**
	 * Handles the device key in four cases. If the input has '%authtoken%': an empty key removes
	 * the placeholder, a key that is itself a placeholder leaves it, and any other key replaces
	 * it. If the placeholder is absent, the key is appended with no separator, but only in exact
	 * mode and only when none of its three escape levels already occurs in the input. In non-exact
	 * mode such input is returned unchanged.
	 */
	private String doEncapiKeyReplacement(String input, String deviceApiKey, String inputName, boolean exactMatcherReplacement)
	{
		if (input.contains("%authtoken%"))
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0} contains :{1}", new Object[] { inputName, "%authtoken%" });
			if (MDMUtil.isStringEmpty(deviceApiKey))
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "deviceApiKey is empty");
				input = input.replace("%authtoken%", "");
			}
			else
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "deviceApiKey is not empty");
				if (deviceApiKey.contains("%authtoken%"))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "deviceApiKey contains : {0} , so nothing to replace", "%authtoken%");
				}
				else
				{
					FDAAAutil.REGEX_LOGGER.log(Level.WARNING, "deviceApiKey does not contain : {0} , so encapiKey of agent is being set from server :(", "%authtoken%");
					input = input.replace("%authtoken%", deviceApiKey);
				}
			}
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0} does not contain :{1}", new Object[] { inputName, "%authtoken%" });
			if (!MDMUtil.isStringEmpty(deviceApiKey))
			{
				FDAAAutil.REGEX_LOGGER.log(Level.WARNING, "deviceApiKey is not empty");
				if (exactMatcherReplacement)
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "doing exact replacement from a regex matcher. {0}placeholder value", deviceApiKey.contains("%authtoken%") ? "" : "not ");
					boolean deviceApiKeyAlreadyPresent = false;
					// Checks the raw, single-escaped and double-escaped forms of the key. For key
					// 'a&b', an input already holding 'a&amp;b' counts as present, and nothing is
					// appended. The key is non-empty here, so the array holds no nulls.
					String[] escapedEncapiKeys = getEscapedEncapiKeys(deviceApiKey);
					for (int i = 0; i < 3; i++)
					{
						String curEncapiKey = escapedEncapiKeys[i];
						if (input.contains(curEncapiKey))
						{
							deviceApiKeyAlreadyPresent = true;
							FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0}deviceApiKey already present", i == 0 ? "" : i == 1 ? "single escaped " : "double escaped ");
						}
					}
					if (!deviceApiKeyAlreadyPresent)
					{
						FDAAAutil.REGEX_LOGGER.log(Level.INFO, "deviceApiKey not present already, so adding it now");
						input = input + deviceApiKey;
					}

				}
				else
				{
					secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "doEncapiKeyReplacement", "not from a regex matcher, so not appending encapiKey to :{0}", input);
				}
			}
			else
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "deviceApiKey is empty");
			}
		}
		return input;
	}

	/**
	 * Unescapes the key up to three times until it stops changing, then escapes that raw form once
	 * and twice. 'a&amp;amp;b' unescapes to 'a&amp;b', then to 'a&b', and is stable on the next
	 * pass, giving 'a&b', 'a&amp;b' and 'a&amp;amp;b'. An empty key gives three nulls, so callers
	 * must pass a non-empty one.
	 */
	private String[] getEscapedEncapiKeys(String deviceApiKey)
	{
		String[] escapedEncapiKeys = new String[3];
		if (!MDMUtil.isStringEmpty(deviceApiKey))
		{
			String baseEncapiKey = deviceApiKey;
			String unEscapedKey;
			for (int i = 0; i < 3; i++)
			{
				unEscapedKey = StringEscapeUtils.unescapeXml(baseEncapiKey);
				if (unEscapedKey.equals(baseEncapiKey))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0} unEscapedKey and baseEncapiKey are equal", i);
					break;
				}
				else
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0} unEscapedKey and baseEncapiKey are not equal", i);
					baseEncapiKey = unEscapedKey;
				}
			}
			escapedEncapiKeys[0] = baseEncapiKey;
			escapedEncapiKeys[1] = StringEscapeUtils.escapeXml(escapedEncapiKeys[0]);
			escapedEncapiKeys[2] = StringEscapeUtils.escapeXml(escapedEncapiKeys[1]);
			return escapedEncapiKeys;
		}
		return escapedEncapiKeys;
	}

	/**
	 * Reads the params group of the current find, strips quotes, closing fragments and
	 * 'service=mdm', applies the key in exact mode, and makes the result start with '&'. It
	 * returns an empty string rather than null when nothing is left, which getModernUrl relies on
	 * when it calls contains and append.
	 */
	protected String getAdditionalParamsFromMatcher(FileDwnldUrlMatcherApi matcher, String deviceApiKey)
	{
		String additionalParams = null;
		if (matcher != null)
		{
			int additionalParamsGroup = matcher.getAdditionalParamsGroup();
			additionalParams = matcher.group(additionalParamsGroup);
			secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "getAdditionalParamsFromMatcher", "raw additionalParams: |{0}|", additionalParams);
			additionalParams = doRegexMatchSanitization(additionalParams, true);
			additionalParams = doEncapiKeyReplacement(additionalParams, deviceApiKey, "additionalParams", true);
			if (MDMUtil.isStringEmpty(additionalParams))
			{
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "additionalParams is empty");
			}
			else
			{
				// A value that does not start with '&' gets one; for example 'a=b' becomes '&a=b'.
				if (!additionalParams.startsWith("&") && (!additionalParams.startsWith("%authtoken%") || !additionalParams.startsWith("%deviceudid%")))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "additionalParams does not start with &");
					additionalParams = "&" + additionalParams;
				}
				secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "getAdditionalParamsFromMatcher", MessageFormat.format("additionalParams from matcher:{0} on additionalParamsGroup:{1}", "{0}", additionalParamsGroup), additionalParams);
				return additionalParams;
			}
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "matcher is null so, couldn't get additionalParams");
		}
		FDAAAutil.REGEX_LOGGER.log(Level.INFO, "no additionalParams present");
		return "";
	}

	// @formatter:off
	private void attemptModernUrlGenUsingContextPath(GetModernUrlFromLegacyUrlModel.Builder fdiomB) throws Exception
	{
		// @formatter:on
		String inputUrl = fdiomB.getInput();
		Boolean isServer = fdiomB.getServer();
		String deviceApiKey = fdiomB.getDeviceApiKey();

		FDAAAutil.REGEX_LOGGER.log(Level.INFO, "attempting to gen Modern Url Using Context Path");
		// Only an input that starts with a download path is converted here. On no match, the input
		// is copied to the output unchanged so the full-url step has text to work on.
		FileDwnldUrlMatcherApi matcher = getMatcher(inputUrl);

		if (matcher != null)
		{
			String modernUrl;
			// A null flag lets the url text choose the base; otherwise true selects the server
			// base and false the agent base.
			if (isServer == null)
			{
				modernUrl = getModernUrlByPickingBaseUrl(matcher, inputUrl, deviceApiKey);
			}
			else
			{
				String baseUrl = isServer ? SERVER_FILE_DWNLD_URL : AGENT_FILE_DWNLD_URL;
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "baseUrl:{0} picked through method input", baseUrl);
				modernUrl = getModernUrl(matcher, baseUrl, deviceApiKey);
			}
			fdiomB.setOutput(modernUrl).addMatcher(matcher);
		}
		else
		{
			fdiomB.setOutput(inputUrl);
		}
	}

	// @formatter:off
	protected final String replaceUsingMatcher(FileDwnldUrlMatcherApi fduma, String tokenHint, String replacedUrl)
	{
		// @formatter:on
		try
		{
			// Remembers each distinct cleaned match and its replacement. A repeated match must map
			// to the same replacement, or UnsupportedOperationException is thrown.
			HashMap<String, String> replacementVisitedMap = new HashMap<String, String>();
			// The matcher scans the text it was built on, not replacedUrl, so earlier replacements
			// do not shift its positions.
			while (fduma.find())
			{
				String group = fduma.group(0);

				group = doRegexMatchSanitization(group, false);
				String replacement = fduma.getReplacementFor(group, tokenHint);

				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0}-------------------------------------------------------", System.lineSeparator());
				if (!group.equals(replacement))
				{
					FDAAAutil.REGEX_LOGGER.log(Level.INFO, "group and replacement are not same.");
					if (!replacementVisitedMap.containsKey(group))
					{
						secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "replaceUsingMatcher", "group:|{0}| not replaced so far", group);
						replacementVisitedMap.put(group, replacement);
						secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "replaceUsingMatcher", "replacing {0}", MessageFormat.format("|{0}| with |{1}|", group, replacement));//No I18N
						// String.replace swaps every occurrence of the group at once, which is why
						// a later identical match is only checked and not replaced again.
						replacedUrl = replacedUrl.replace(group, replacement);
					}
					else
					{
						secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "replaceUsingMatcher", "group:|{0}| has already been visited", group);
						String existingReplacement = replacementVisitedMap.get(group);
						if (!replacement.equals(existingReplacement))
						{
							throw new UnsupportedOperationException("existingReplacement and current replacements are not matching");
						}
						secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "replaceUsingMatcher", "replacement:|{0}| also visited", replacement);
					}
				}
				else
				{
					secureLog(FDAAAutil.REGEX_LOGGER, FULL_CLASS_NAME, "replaceUsingMatcher", "replacement for |{0}| is same", group);
				}
				FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0}-------------------------------------------------------", System.lineSeparator());
			}
		}
		finally
		{
			// Logged in finally, so the match count is written even when a replacement throws.
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "{0} File Dwnld Full Url Match Count:{1}", new Object[] { fduma.getMatchRegexType().getName(), fduma.getMatchCount() });
		}

		return replacedUrl;
	}

	private GetModernUrlFromLegacyUrlModel.Builder attemptFullRegexReplacement(GetModernUrlFromLegacyUrlModel.Builder fdiomB) throws Exception
	{
		// Without a readable, positive NAT https port, this step is skipped, and the builder keeps
		// the output of the context-path step.
		int httpsPort = 0;
		try
		{
			httpsPort = DmjUtil.getNatModel().getHttpsPort();
		}
		catch (Exception e)
		{
			FDAAAutil.REGEX_LOGGER.log(Level.SEVERE, "could not get Nat Https Port", e);
			return fdiomB;
		}

		if (httpsPort <= 0)
		{
			FDAAAutil.REGEX_LOGGER.log(Level.SEVERE, "could not get a positive Nat Https Port");
			return fdiomB;
		}
		String replacedUrl = null;
		FileDwnldUrlMatcherApi legacyFileDwnldFullUrlMatcher = null, modernFileDwnldFullUrlMatcher = null, modernFileDwnldTemplateUrlMatcher = null, legacyFileDwnldTemplateUrlMatcher = null;
		try
		{
			String url = fdiomB.getOutput();
			String encapiKey = fdiomB.getDeviceApiKey();
			// parseBoolean of String.valueOf turns a null flag into the text 'null' and so into
			// false, which selects the agent base here.
			boolean isServer = Boolean.parseBoolean(String.valueOf(fdiomB.getServer()));
			if (isServer)
			{
				// Server urls get no device key, which matches getModernUrl's own rule for
				// non-agent bases.
				encapiKey = null;
			}
			String fullFileDwnldBase = getFullModernFileDwnldBase(isServer);
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "attempting to gen Modern Url by replacing all string matching regex with {0}", fullFileDwnldBase);

			// All four matchers scan the same text, the output from before this step, while
			// replacements pile up in replacedUrl. A match that an earlier matcher already rewrote
			// is no longer found by replace and is left alone.
			legacyFileDwnldFullUrlMatcher = new LegacyFileDwnldUrlFullMatcher(url, encapiKey);
			modernFileDwnldFullUrlMatcher = new ModernFileDwnldUrlFullMatcher(url, encapiKey);
			legacyFileDwnldTemplateUrlMatcher = new LegacyFileDwnldUrlTemplateMatcher(url, encapiKey);
			modernFileDwnldTemplateUrlMatcher = new ModernFileDwnldUrlTemplateMatcher(url, encapiKey);

			// The order is legacy full, modern full, legacy template, then modern template; each
			// turns its matches into '<full base>/<id>?...'.
			replacedUrl = replaceUsingMatcher(legacyFileDwnldFullUrlMatcher, fullFileDwnldBase, url);
			replacedUrl = replaceUsingMatcher(modernFileDwnldFullUrlMatcher, fullFileDwnldBase, replacedUrl);
			replacedUrl = replaceUsingMatcher(legacyFileDwnldTemplateUrlMatcher, fullFileDwnldBase, replacedUrl);
			replacedUrl = replaceUsingMatcher(modernFileDwnldTemplateUrlMatcher, fullFileDwnldBase, replacedUrl);
		}
		finally
		{
			// Runs on every exit. An exception therefore leaves a null output on the builder,
			// along with the matchers created so far, and the exception propagates before
			// getModernUrlFromLegacyUrl reaches its key step.
			fdiomB.setOutput(replacedUrl).addMatcher(legacyFileDwnldFullUrlMatcher).addMatcher(modernFileDwnldFullUrlMatcher).addMatcher(legacyFileDwnldTemplateUrlMatcher)
					.addMatcher(modernFileDwnldTemplateUrlMatcher);
		}

		return fdiomB;
	}

	/**
	 * The server https url plus '/api/v1/mdm/get', computed once; the two full bases add 'files'
	 * or 'memdmfiles' to it.
	 */
	protected final String getFullBaseForDwnld()
	{
		if (fullBaseForDwnld == null)
		{
			StringBuilder sb = new StringBuilder(DmjUtil.getServerHttpsUrl());
			sb.append("/api/v1/mdm/get");
			fullBaseForDwnld = sb.toString();
		}
		return fullBaseForDwnld;
	}

	protected final String getFullModernFileDwnldBase(boolean isServer)
	{
		String fullBaseForDwnld = getFullBaseForDwnld();
		if (isServer)
		{
			if (fullServerBaseForDwnld == null)
			{
				fullServerBaseForDwnld = fullBaseForDwnld + "files";
			}
			return fullServerBaseForDwnld;
		}
		else
		{
			if (fullAgentBaseForDwnld == null)
			{
				fullAgentBaseForDwnld = fullBaseForDwnld + "memdmfiles";
			}
			return fullAgentBaseForDwnld;
		}
	}

	/**
	 * Reads the id group of the matcher's current find. A null matcher gives null, which getFileId
	 * stores as its output.
	 */
	private String getFileIdFromMatcher(FileDwnldUrlMatcherApi matcher)
	{
		if (matcher != null)
		{
			int fileIdGroup = matcher.getFileIdGroup();

			String fileIdStr = matcher.group(fileIdGroup);
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "fileIdStr from matcher:{0} on fileIdGroup:{1}", new Object[] { fileIdStr, fileIdGroup });
			return fileIdStr;
		}
		else
		{
			FDAAAutil.REGEX_LOGGER.log(Level.INFO, "matcher is null so, couldn't get fileIdStr");
			return null;
		}
	}

	/**
	 * Hands a finished model to the collector when one was loaded; with no collector it does
	 * nothing.
	 */
	final void collect(FileDwnldIoModel fdiom)
	{
		if (ioCollectorObj != null)
		{
			ioCollectorObj.collect(fdiom);
		}
	}

	public void stopCollectorIOObj()
	{
		// As in collect, nothing is done when no collector was loaded.
		if (ioCollectorObj != null)
		{
			ioCollectorObj.stopCollection();
		}
	}

	/**
	 * Writes through DmjUtil.secureInfoLog only when the environment reports debugging logs as
	 * enabled, so the urls and params passed here are logged only in that mode.
	 */
	public static void secureLog(Logger logger, String sourceClass, String sourceMethod, String msg, Object params)
	{
		if (FdaaaFactoryProvider.getFdEnv().isDebuggingLogsEnabled())
		{
			DmjUtil.secureInfoLog(logger, sourceClass, sourceMethod, msg, params);
		}
	}
}
