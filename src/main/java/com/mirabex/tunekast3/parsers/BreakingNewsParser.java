/*
 * Builds BreakingNews either from raw XML with channel and item elements or from a JSON wrapper
 * produced from that XML. parse routes text beginning with '{' to restore, which unwraps the XML
 * from the wrapper's data key. Anything else goes to load, which parses the XML and then stores it
 * as {"data": xml} in jsonData. Both paths end in parseBreakingNews. The result is always marked
 * load-complete, even when parsing failed, so callers have to check its contents.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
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

public class BreakingNewsParser implements Parser<BreakingNews> {

	@Inject
	TestingHelper helper;

	public BreakingNewsParser(){}
	
		
	@Override
	public BreakingNews parse(String data) {
		BreakingNews breakingNews = new BreakingNews();
		// A leading '{' is the only test for the stored JSON form; empty or null text goes to
		// load, which ignores it.
		if(!TextUtils.isEmpty(data) && data.startsWith("{")){
			restore(data, breakingNews);
		}else{
			load(data, breakingNews);
		}
		breakingNews.setLoadComplete(true);
		System.gc();
		return breakingNews;
	}

	public void restore(String data, BreakingNews breakingNews){
		// jsonData is set to the wrapper text before parsing, so it is kept even if the wrapper is
		// malformed.
		breakingNews.setJsonData(data);
		try {
			JSONObject root = new JSONObject(data);
			// A missing data key gives an empty string, which parseBreakingNews skips, leaving no
			// items.
			String newsData = root.optString("data", "");
			parseBreakingNews(newsData, breakingNews);
		} catch (JSONException ex) {
			LogFactory.get().e(BreakingNews.class, "can`t parse breaking news, data="+data, ex);
		}
	}
	
	public void load(String data, BreakingNews breakingNews){
		if(StringUtils.isNotEmpty(data)){
			try {
				JSONObject root = new JSONObject();
				// parseBreakingNews catches its own errors, so even malformed XML still reaches
				// the wrapping step and is stored in jsonData.
				parseBreakingNews(data, breakingNews);
				root.put("data", data);
				breakingNews.setJsonData(root.toString());
			} catch (Exception ex) {
				LogFactory.get().e(BreakingNews.class, "can`t load breaking news urls=", ex);
			}
		}
	}
	
	/**
	 * Walks every channel element and each item beneath it, adding one BreakingNewsItem per item.
	 * Any exception is caught and logged, so items added before the error remain on breakingNews.
	 */
	public void parseBreakingNews(String rssData, BreakingNews breakingNews){
		try {			
			if (!TextUtils.isEmpty(rssData)) {

				ByteArrayInputStream in = new ByteArrayInputStream(rssData.getBytes());
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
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

				
				NodeList channelList = docElement.getElementsByTagName("channel");
				if (channelList.getLength() > 0) {
					for (int i =0; i<channelList.getLength(); i++ ){
						Element entry = (Element) channelList.item(i);
						// getting interval tag
						Element elementTitle = (Element) entry.getElementsByTagName("interval").item(0);
						// Each channel overwrites the interval, so with several channels the last
						// one wins. A missing or empty interval sets 0, while non-numeric text
						// throws NumberFormatException and ends the whole parse.
						if (elementTitle != null	&& elementTitle.getFirstChild() != null) {
							int interval = Integer.parseInt(elementTitle.getFirstChild().getNodeValue());
							breakingNews.setInterval(interval);
						}else{
							breakingNews.setInterval(0);
						}
						
						// getElementsByTagName searches all descendants, not only direct children.
						NodeList itemList = entry.getElementsByTagName("item");
						if (itemList.getLength() > 0) {
							for (int j =0; j<itemList.getLength(); j++ ){
								Element itemEntry = (Element) itemList.item(j);
								
								// Each field takes the text of the first matching descendant; an
								// absent or empty element leaves the item's field at its default.
								Element elementAudioUrl = (Element) itemEntry.getElementsByTagName("audio_url").item(0);
								Element elementAudioId = (Element) itemEntry.getElementsByTagName("audio_id").item(0);
								Element elementImageUrl = (Element) itemEntry.getElementsByTagName("img").item(0);
								Element elementImageMd5 = (Element) itemEntry.getElementsByTagName("img_md5").item(0);
								Element elementTimeStamp = (Element) itemEntry.getElementsByTagName("timestamp").item(0);
								
								NodeList linesList = itemEntry.getElementsByTagName("line");
								
								BreakingNewsItem breakingNewsItem = new BreakingNewsItem();
								
								if (elementAudioId != null	&& elementAudioId.getFirstChild() != null) {
									breakingNewsItem.setAudioId(elementAudioId.getFirstChild().getNodeValue());
								}
								if (elementAudioUrl != null	&& elementAudioUrl.getFirstChild() != null) {
									breakingNewsItem.setAudioUrl(elementAudioUrl.getFirstChild().getNodeValue());
								}
								if (elementImageUrl != null	&& elementImageUrl.getFirstChild() != null) {
									breakingNewsItem.setImageUrl(elementImageUrl.getFirstChild().getNodeValue());
								}
								if (elementImageMd5 != null	&& elementImageMd5.getFirstChild() != null) {
									breakingNewsItem.setImageMd5(elementImageMd5.getFirstChild().getNodeValue());
								}
								if (elementTimeStamp != null	&& elementTimeStamp.getFirstChild() != null) {
									breakingNewsItem.setTime(elementTimeStamp.getFirstChild().getNodeValue());
								}
								
								// Every line descendant with text is appended in document order;
								// empty line elements are skipped.
								if(linesList.getLength() > 0){
									for (int k =0; k<linesList.getLength(); k++ ) {
										Element lineEntry = (Element) linesList.item(k);
										if(lineEntry != null && lineEntry.getFirstChild() != null){
											breakingNewsItem.addLine(lineEntry.getFirstChild().getNodeValue());
										}
									}
								}
								if(breakingNewsItem != null){
									breakingNews.addItem(breakingNewsItem);
								}
								
							}
						}
					
					}
				}
				
			}
		} catch (Exception ex) {
			LogFactory.get().e(BreakingNews.class, "Breaking news parser got error!", ex);
		}		
	}
	
	
}
