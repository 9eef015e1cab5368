/*
 * Extracts an ad sync id from server text that may be JSON or an XML document with item elements.
 * parse first passes the text through the injected TestingHelper, which may replace it. It then
 * tries parseAsJson, falls back to parseAsXmlDocument when that returns null, and finally to an
 * empty AdSyncData, so callers never get null. The helper also receives the input and the result
 * at two test points.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AdSyncParser implements Parser<AdSyncData> {
	
	/**
	 * parse dereferences this without a check, so the parser has to come from the injector rather
	 * than plain new.
	 */
	@Inject
	private TestingHelper testingHelper;

	@Override
	public AdSyncData parse(String data) {
		// prepareTestData may substitute the incoming text; its result is cast back to String.
		data = (String)testingHelper.prepareTestData(TestPoint.Data.MODEL_AD_SYNC_DATA_INPUT, data);
		testingHelper.test(TestPoint.Data.MODEL_AD_SYNC_DATA, data);
		AdSyncData adData = parseAsJson(data);
		if (adData == null) {
			adData = parseAsXmlDocument(data);
			if (adData == null){
				adData = new AdSyncData();
			}
		}

		LogFactory.get().i(AdSyncParser.class, "AdSyncDataParser : " + adData);
		testingHelper.test(TestPoint.Parser.AD_SYNC_DATA_PARSER, adData);
		return adData;
	}

	public AdSyncData parseAsJson(String data) {
		AdSyncData adData = null;
		// Empty input returns null without logging, so parse tries XML, which also returns null,
		// and then falls back to an empty object.
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject json = new JSONObject(data);
				adData = new AdSyncData();
				adData.setAdSyncId(json.optString("ad_sync_id"));
			} catch (JSONException ex) {
				// Null tells parse the text was not JSON, so the XML path runs next.
				adData = null;
				LogFactory.get().e(AdSyncParser.class, "Parser error ", ex);
			}
		}
		System.gc();
		AdSyncData.log("parser :" + adData);
		return adData;
	}

	public AdSyncData parseAsXmlDocument(String data) {
		AdSyncData adSyncData = null;
		try {
			if (!TextUtils.isEmpty(data)) {
				adSyncData = new AdSyncData();

				ByteArrayInputStream in = new ByteArrayInputStream(
						data.getBytes());
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// never resolve external entities
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document dom = db.parse(in);
				Element docElement = dom.getDocumentElement();

				NodeList itemList = docElement.getElementsByTagName("item");
				// Only the first item element is read, and the text of its title becomes the sync
				// id; for example, <item><title>abc</title></item> gives "abc". A document with no
				// item returns an AdSyncData with no id set.
				if (itemList.getLength() > 0) {
					Element entry = (Element) itemList.item(0);

					Element elementTitle = (Element) entry
							.getElementsByTagName("title").item(0);
					if (elementTitle != null
							&& elementTitle.getFirstChild() != null) {
						adSyncData.setAdSyncId(elementTitle.getFirstChild()
								.getNodeValue());
					}else{
						// A missing or empty title yields an empty id rather than leaving it
						// unset.
						adSyncData.setAdSyncId("");
					}
				}

			}
		} catch (Exception sEx) {
			// Any failure, including text that is not XML, returns null so parse falls back to a
			// fresh AdSyncData.
			adSyncData = null;
			LogFactory.get().e(AdSyncParser.class, "Parser error ", sEx);
		}
		System.gc();
		return adSyncData;
	}

}
