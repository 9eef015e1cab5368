/*
 * Supplies canned ad sync payloads (XML, JSON, malformed and empty), each paired with the
 * AdSyncData the parser should produce, and checks the app's parsing against them. Creators are
 * registered in a SparseArray keyed by their DataType id, and dataTypeId picks which one is live.
 * During a run, prepareTestData points a station profile's ad sync URL at a test URI and fills the
 * HTTP response builder with the chosen payload. executeTest then compares what the app parsed
 * with that creator's model. runAllTestsWithData instead parses every registered payload directly
 * and stops at the first mismatch.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.AdSyncParser;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

public class AdSyncDataTester extends SimpleTester
{
	/**
	 * Only setContext writes this; runAllTestsWithData works from its own context argument
	 * instead.
	 */
	private Context context;
	/**
	 * Key into datas that chooses the payload served and the model expected. It stays 0 after the
	 * one-argument constructor, and no DataType uses 0, so getData returns an empty string and
	 * executeTest does nothing until setDataTypeId is called.
	 */
	private int dataTypeId;

	/**
	 * These ids double as the keys in datas, one per creator, and runAllTestsWithData visits them
	 * in ascending key order.
	 */
	public static class DataType
	{
		public static final int SIMPLE_CORRECT = 1;
		public static final int SIMPLE_EMPTY_TITLE = 2;
		public static final int SIMPLE_NO_TITLE = 3;
		public static final int EMPTY_DATA = 4;
		public static final int SIMPLE_CORRECT_JSON = 5;
		public static final int SIMPLE_JSON_EMPTY_TITLE = 6;
		public static final int SIMPLE_INCORRECT_XML = 7;
		public static final int SIMPLE_INCORRECT_JSON = 8;
		public static final int CORRECT_JSON_INSTEAD_OF_XML = 9;
		public static final int CORRECT_XML_INSTEAD_OF_JSON = 10;
	}

	/**
	 * create gives the raw response text, getModel a fresh AdSyncData the parser is expected to
	 * return for that text, and getId the DataType key the creator is stored under.
	 */
	private interface StringCreator
	{
		public String create();
		public int getId();
		public Object getModel();
	}

	private StringCreator simpleCorrectXmlData = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
			data.append("<channel>\n");
			data.append("\t<title>MiraBex Ad Sync</title>\n");
			data.append("\t<link></link>\n");
			data.append("\t<description>Ad Sync</description>\n");
			data.append("\t<item>\n");
			// The CDATA title of the single item is what the expected model carries as its ad sync
			// id.
			data.append("  \t\t<title><![CDATA[ak=manm1234]]></title>\n");
			data.append("\t\t<description></description>\n");
			data.append("\t</item>\n");
			data.append("</channel>\n");
			data.append("</rss>\n");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			AdSyncData data = new AdSyncData();
			data.setAdSyncId("ak=manm1234");
			return data;
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_CORRECT;
		}
		
	}; 
	
	private StringCreator  simpleCorrecrtXmlDataWithEmptyTitle = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
			data.append("<channel>\n");
			data.append("\t<title>MiraBex Ad Sync</title>\n");
			data.append("\t<link></link>\n");
			data.append("\t<description>Ad Sync</description>\n");
			data.append("\t<item>");
			data.append("  \t\t<title></title>\n");
			data.append("\t\t<description></description>\n");
			data.append("\t</item>\n");
			data.append("</channel>\n");
			data.append("</rss>\n");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			AdSyncData data = new AdSyncData();
			data.setAdSyncId("");
			return data;
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_EMPTY_TITLE;
		}
		
	}; 
	
	private StringCreator simpleCorrecrtXmlDataWithoutTitle = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
			data.append("<channel>\n");
			data.append("\t<title>MiraBex Ad Sync</title>\n");
			data.append("\t<link></link>\n");
			data.append("\t<description>Ad Sync</description>\n");
			data.append("\t<item>");
			data.append("  \t\t<title></title>\n");
			data.append("\t\t<description></description>\n");
			data.append("\t</item>\n");
			data.append("</channel>\n");
			data.append("</rss>\n");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			AdSyncData data = new AdSyncData();
			data.setAdSyncId("");
			return data;
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_NO_TITLE;
		}
		
	}; 
	
	
	private StringCreator emptyData = new StringCreator() {
		
		@Override
		public String create()
		{
			return "";
		}
		
		@Override
		public Object getModel()
		{
			return new AdSyncData();
		}

		@Override
		public int getId()
		{
			return DataType.EMPTY_DATA;
		}

	}; 
	
	
	private StringCreator simpleCorrecrrectJsonData = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append("{ ");
			data.append("\t'ad_sync_id' : 'asdasdsad'\n");
			data.append("}");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			AdSyncData data = new AdSyncData();
			data.setAdSyncId("asdasdsad");
			return data;
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_CORRECT_JSON;
		}
		
	}; 
	
	
	
	/**
	 * Starts without the opening '<' and lacks the channel and item start tags, so a blank
	 * AdSyncData is the expected result.
	 */
	private StringCreator simpleIncorrectXmlData = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append("rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
			data.append("  \t\t<title></title>\n");
			data.append("\t\t<description></description>\n");
			data.append("\t</item>\n");
			data.append("</channel>\n");
			data.append("</rss>\n");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			return new AdSyncData();
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_INCORRECT_XML;
		}
		
	}; 
	
	
	/**
	 * Has no opening brace and an unquoted key surrounded by stray words, so a blank AdSyncData is
	 * expected.
	 */
	private StringCreator simpleIncorrectJsonData = new StringCreator() {
		
		@Override
		public String create()
		{
			StringBuilder data = new StringBuilder();
			data.append(" ");
			data.append("\t asd asd sa dasd ad_sync_id : 'asdasdsad'\n");
			data.append("}");
			
			return data.toString();
		}
		
		@Override
		public Object getModel()
		{
			return new AdSyncData();
		}

		@Override
		public int getId()
		{
			return DataType.SIMPLE_INCORRECT_JSON;
		}
		
	};
	
	/**
	 * Returns the JSON creator's payload and model unchanged; only the id differs, 9 instead of 5.
	 */
	private StringCreator simpleCorrectJsonInsteadOfXml = new StringCreator() {
		
		@Override
		public int getId()
		{
			return DataType.CORRECT_JSON_INSTEAD_OF_XML;
		}
		
		@Override
		public Object getModel()
		{
			return simpleCorrecrrectJsonData.getModel();
		}
		
		@Override
		public String create()
		{
			return simpleCorrecrrectJsonData.create();
		}
	}; 
	
	/**
	 * Returns the first XML creator's payload and model unchanged; only the id differs, 10 instead
	 * of 1.
	 */
	private StringCreator simpleCorrectXmlInsteadOfJson = new StringCreator() {
		
		@Override
		public int getId()
		{
			return DataType.CORRECT_XML_INSTEAD_OF_JSON;
		}
		
		@Override
		public Object getModel()
		{
			return simpleCorrectXmlData.getModel();
		}
		
		@Override
		public String create()
		{
			return simpleCorrectXmlData.create();
		}
	};
	
	private SparseArray<StringCreator> datas = new SparseArray<AdSyncDataTester.StringCreator>();

	public AdSyncDataTester(TestingHelper testingHelper)
	{
		super(testingHelper);
		add(simpleCorrectXmlData);
		createDatas();
	}
	
	public AdSyncDataTester(TestingHelper testingHelper, int dataTypeId)
	{
		super(testingHelper);
		this.dataTypeId = dataTypeId;
		createDatas();
	}
	
	public void createDatas()
	{
		add(simpleCorrectXmlData);
		add(simpleCorrecrtXmlDataWithEmptyTitle);
		add(simpleCorrecrtXmlDataWithoutTitle);
		add(emptyData);
		add(simpleCorrecrrectJsonData);
		add(simpleIncorrectXmlData);
		add(simpleIncorrectJsonData);
		add(simpleCorrectJsonInsteadOfXml);
		add(simpleCorrectXmlInsteadOfJson);
	}
	
	public void setDataTypeId(int id)
	{
		dataTypeId = id;
	}

	public int getDataTypeId()
	{
		return dataTypeId;
	}

	private void add(StringCreator creator)
	{
		// put replaces any creator already stored under the same id, so registering one twice
		// still leaves a single entry.
		datas.put(creator.getId(), creator);
	}
	
	/**
	 * Returns the payload text for id, or an empty string when no creator is registered under it.
	 */
	public String getData(int id)
	{
		String result = "";
		StringCreator creator = datas.get(id);
		if (creator!=null)
		{
			result = creator.create();
		}
		
		return result;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void startTest()
	{
		super.startTest();
		// The base class sets status to EXECUTE before the test URI scheme feature is turned on.
		testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);
	}
	
	public void runAllTestsWithData(Context context)
	{
		// Each payload gets a fresh parser, whose members RoboGuice injects from the given context
		// before parsing.
		for (int i = 0; i < datas.size(); i++)
		{
			StringCreator creator = datas.valueAt(i);
			AdSyncData original = (AdSyncData) creator.getModel();
			String input = creator.create();
			AdSyncParser parser = new AdSyncParser();
			RoboGuice.injectMembers(context, parser);
			final AdSyncData data = parser.parse(input);
			
			if ((original == null && data != null) || !original.fullEquals(data))
			{
				// The first mismatch reports its creator and returns, so later data types are not
				// checked in that run.
				Fail("Fail to test model for DataType:" + creator.getId(), creator);
				LogFactory.get().e(AdSyncDataTester.class, "Original not equal data for text=" + creator.create() + ", orig=" + original + ", data" + data );
				return;
			}
		}
		// Reached only when every registered payload parsed to its expected model.
		Success("Data test success");
	}
	
	@Override
	public Object prepareTestData(int testId, Object model, Object... args)
	{
		Object result = model;
		switch(testId)
		{
			// Appends the chosen payload to the caller's StringBuilder in place. With EMPTY_DATA,
			// or an id with no creator, the text is empty, so nothing is appended and the model
			// comes back untouched after an error log.
			case TestPoint.URI_TEST.HTTP_UTILS_GET_AD_SYNC:
			{
				StringBuilder builder = (StringBuilder)model;
				String stringData = getData(dataTypeId);
				if (!TextUtils.isEmpty(stringData))
				{
					builder.append(stringData);
					result = builder;
				}
				else
				{
					LogFactory.get().e(AdSyncDataTester.class, "Fail to get data for DataTypeId = " + dataTypeId + ", use input model");
				}
				break;
			}
			
			case TestPoint.Parser.STATION_PROFILE_PARSER:
			{
				// Redirects the profile's ad sync URL to the test URI for the HTTP point, so the
				// app's fetch reaches the case above, and sets the poll value to 10.
				StationProfile profile = (StationProfile)model;
				profile.setAdSyncUrl(testingHelper.testUriForPoint(TestPoint.URI_TEST.HTTP_UTILS_GET_AD_SYNC));
				profile.setAdSyncPoll(10L);
				break;
			}
		}
		return result;
	}
	

	/**
	 * Point 2000 is the app's own parse of the ad sync answer; while this test runs that answer is
	 * the payload served at point 3000, so the parsed model decides the result.
	 */
	@Override
	public void executeTest(int testId, Object... args)
	{
		// Nothing is checked unless the point is the ad sync parser, a creator exists for
		// dataTypeId and the status still allows continuing; args[0] holds the app's parsed
		// result.
		StringCreator creator = datas.get(dataTypeId);
		if (testId == TestPoint.Parser.AD_SYNC_DATA_PARSER && creator != null && TesterStatus.canContinue(status))
		{
			if (((AdSyncData) creator.getModel()).fullEquals(args[0]))
				Success("App parsed DataType:" + dataTypeId + " as " + args[0]);
			else
				Fail("App parsed DataType:" + dataTypeId + " as " + args[0], creator);
		}
	}

	@Override
	public String getName()
	{
		return "Ad Sync data tester";
	}
}
