/*
 * Fills an RssChannel with feed items in one of two independent ways, each appending to the
 * channel's item list and stopping after maxItemsPerFeed items. parserChannelFromStream walks RSS
 * or Atom XML event by event. It waits for an item or entry start tag and sends each recognised
 * child's events to a capture state that fills a reused InternalRssItem. At the item's end tag,
 * toRssItem converts that buffer and keeps at most one image. parseChannel loads a string into a
 * DOM, sets the first channel's image, title and link, and builds items directly, possibly with
 * several images each.
 */
package com.mirabex.tunekast3.parsers;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.RssItem.ImageInfo;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssChannelParser {

	/**
	 * Values for inTagType in parserChannelFromStream. Each one picks the switch case that
	 * consumes parser events until the captured element closes, so the values only need to be
	 * distinct.
	 */
	private static final int INTAG_ATOM_LINK = 8;
	private static final int INTAG_ATOM_CONTENT = 9;
	private static final int INTAG_ATOM_SUMMARY = 10;
	
	private static final int INTAG_RSS_IMAGE = 3;
	private static final int INTAG_RSS_LINK = 1;
	private static final int INTAG_RSS_DESCRIPTION = 2;
	private static final int INTAG_RSS_SOURCE = 6;
	private static final int INTAG_RSS_GUID = 7;
	private static final int INTAG_RSS_TITLE = 0;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL = 4;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS = 5;

	/**
	 * Called when an event arrives that the current capture state does not expect. It logs a
	 * warning with the parser's position and parsing goes on with the next event.
	 */
	private void logIncorrectTag(String waitTagName, String debugInfo) {
		LogFactory.get().w(RssChannelParser.class, "Document problem. Wait " + waitTagName + ", state: " + debugInfo);
	}
	
	/**
	 * Text fragments pass through this before being appended. Whitespace-only text between child
	 * tags, such as the newline after <image>, therefore adds nothing, and spaces at the edges of
	 * a fragment are dropped.
	 */
	private String notNullT(String s) {
		return s == null ? "" : s.trim();
	}
	
	/**
	 * Mutable buffer for the item being streamed. One instance is reused for every item: it is
	 * cleared when an item starts and again after conversion.
	 */
	private static class InternalRssItem {
		public String title = "";
		public String link = "";
		public String description = "";
		public String summary = "";
		public String contentImgUrl = "";
		public String summaryImgUrl = "";
		public String source = "";
		public String imageUrl = "";
		public String mediaThumbnailUrl = "";
		public String guid = "";
		public String mediaThumbnailKeyWorkds = "";
		public int mediaThumbnailWidth;
		public int mediaThumbnailHeight;
		
		public void clear() {
			title = "";
			link = "";
			description = "";
			summary = "";
			contentImgUrl = "";
			summaryImgUrl = "";
			source = "";
			imageUrl = "";
			guid = "";
			mediaThumbnailUrl = "";
			// -1 marks a size as unknown. Because clear() runs at every item start, an item begins
			// with -1 rather than the field default 0.
			mediaThumbnailWidth = -1;
			mediaThumbnailHeight = -1;
			mediaThumbnailKeyWorkds = "";
		}
		
		/**
		 * Unlike notNullT, this maps null to "" without trimming.
		 */
		private String emptyOrNot(String s) {
			return s == null ? "" : s;
		}
		
		/**
		 * Copies title, link, source and guid, then tries image sources in a fixed priority order
		 * and stops at the first that yields a URL. The order is the image element, the media
		 * thumbnail, the first <img> in description, the <img> in xhtml content, the first <img>
		 * in summary, and the <img> in xhtml summary. Description and summary text are used only
		 * for this search and are not stored on the result.
		 */
		public RssItem toRssItem(String pathToDocumentUrl) {
			RssItem result = new RssItem();
			result.setTitle(emptyOrNot(title));
			result.setLink(emptyOrNot(link));
			result.setSource(emptyOrNot(source));
			result.setGuid(emptyOrNot(guid));
			boolean foundImage = false;

			if (!foundImage && !TextUtils.isEmpty(imageUrl)) {
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.url = imageUrl;
				// The md5 field receives the URL-encoded form of the URL, produced by the
				// single-argument encode with the platform default charset.
				imageInfo.md5 = URLEncoder.encode(imageUrl);
				result.addImage(imageInfo);
				foundImage = true;
			}
			
			if (!foundImage && !TextUtils.isEmpty(mediaThumbnailUrl)) {
				Pattern pattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
				boolean successImage = true;
				boolean hasImagesKeyWord = false;
				
				// Keyword fragments were trimmed and concatenated while streaming. Only text equal
				// to "image", ignoring case, skips the extension check, so "image, photo" does
				// not.
				if (!TextUtils.isEmpty(mediaThumbnailKeyWorkds)) {
					if (mediaThumbnailKeyWorkds.equalsIgnoreCase("image")) {
						hasImagesKeyWord = true;
					}
				}
				
				if (!hasImagesKeyWord) {
					Matcher matcher = pattern.matcher(mediaThumbnailUrl);
					if (!matcher.find()) {
						successImage = false;
					}
				}
				
				if (successImage) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.url = mediaThumbnailUrl;
					imageInfo.md5 = URLEncoder.encode(mediaThumbnailUrl);
					imageInfo.width = mediaThumbnailWidth;
					imageInfo.height = mediaThumbnailHeight;
					result.addImage(imageInfo);
					foundImage = true;
				}
			}
			
			if (!foundImage && !TextUtils.isEmpty(description)) {
				// The first regex finds the first <img> tag containing a double-quoted src, and
				// the second pulls out the value. Escaped HTML in description has already been
				// decoded to literal markup by the XML parser, so it is searched as tags.
				// Single-quoted src values are not found.
				Pattern pattern = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(description);
				if (matcher.find()) {
					String s = matcher.group();
					Pattern pattern2 = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
					Matcher matcher2 = pattern2.matcher(s);
					if (matcher2.find()) {
						String url = matcher2.group(1);
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.url = url;
						imageInfo.md5 = URLEncoder.encode(url);
						result.addImage(imageInfo);
						foundImage = true;
					}
				}
			}
			
			// Filled only by xhtml-typed <content>, where the last <img> inside it wins.
			if (!foundImage && !TextUtils.isEmpty(contentImgUrl)) {
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.url = contentImgUrl;
				imageInfo.md5 = URLEncoder.encode(contentImgUrl);
				result.addImage(imageInfo);
				foundImage = true;
			}
			
			if (!foundImage && !TextUtils.isEmpty(summary)) {
				Pattern pattern = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(summary);
				if (matcher.find()) {
					String s = matcher.group();
					Pattern pattern2 = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
					Matcher matcher2 = pattern2.matcher(s);
					if (matcher2.find()) {
						String url = matcher2.group(1);
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.url = url;
						imageInfo.md5 = URLEncoder.encode(url);
						result.addImage(imageInfo);
						foundImage = true;
					}
				}
			}
			
			if (!foundImage && !TextUtils.isEmpty(summaryImgUrl)) {
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.url = summaryImgUrl;
				imageInfo.md5 = URLEncoder.encode(summaryImgUrl);
				result.addImage(imageInfo);
				foundImage = true;
			}

			if (foundImage) {
				if (result.getImages().size() > 0) {
					String s = result.getImages().get(0).url;
					if (!TextUtils.isEmpty(s)) {
						if (!s.startsWith("http://") && !s.startsWith("https://")) {
							s = pathToDocumentUrl + s;
							result.getImages().get(0).url = s;
							result.getImages().get(0).md5 = URLEncoder.encode(s);
						}
					}
				}
			}

			return result;
		}
	}
	
	/**
	 * Reads only item and entry elements; channel-level title, link and image are ignored here.
	 * Only IOException and XmlPullParserException are caught, and items added before such an error
	 * stay in the channel. maxItemsPerFeed of zero or less parses nothing.
	 */
	public void parserChannelFromStream(InputStream inputStream, String documentUrl, RssChannel rssChannel, int maxItemsPerFeed) {
		String path = "";
		try { // if problems then path = ""
			final Uri uri = Uri.parse(documentUrl);
			String localPath = "";
			for (int i = 0; i < uri.getPathSegments().size() - 1; i++) {
				localPath += (uri.getPathSegments().get(i) + "/");
			}
			
			String port = "";
			
			// getPort() returns -1 when the URL names no port, and then no ":port" part is added.
			if (uri.getPort() != -1) {
				port = ":" + uri.getPort(); 
			}
			
			path = uri.getScheme() + "://" + uri.getHost() + port + "/" + localPath;
		} catch (Exception e) {
		}

		try {
			// rssInternalFlagFound means we are inside an item or entry. parseInTagFlag means a
			// child element is being captured, and inTagType says which one. Outside an item,
			// child tags are ignored.
			boolean rssInternalFlagFound = false;
			boolean parseInTagFlag = false;
			int inTagType = INTAG_RSS_TITLE;
			
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect the charset from the stream and its XML
			// declaration.
			parser.setInput(inputStream, null);
			
			int tag = parser.getEventType();
			
			InternalRssItem currentItem = new InternalRssItem();
			int itemsParsed = 0;
			
			// tag tracks the current event. The inner loops below call parser.next() directly, but
			// tag is always reassigned by the parser.next() at the end of the iteration, so the
			// two stay in step.
			while (tag != XmlPullParser.END_DOCUMENT && itemsParsed < maxItemsPerFeed) {
				// When set, the loop does not advance. The same START_TAG is then handled again in
				// the next iteration by its capture case, which needs that tag's attributes.
				boolean doNotReadNextTag = false;
				
				if (rssInternalFlagFound) {
					if (parseInTagFlag) {
						switch (inTagType) {
						case INTAG_RSS_TITLE:
							// next() coalesces element content into one TEXT event and skips
							// comments. Text is still appended, so each title element met inside
							// the item adds to the same field.
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.title += notNullT(parser.getText());
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "title".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							} 
							
							else {
								logIncorrectTag("</title>", parser.getPositionDescription());									
							}
							break;
						case INTAG_RSS_LINK:
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.link += notNullT(parser.getText());
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "link".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							} 
							
							else {
								logIncorrectTag("</link>", parser.getPositionDescription());									
							}
							break;
						case INTAG_RSS_SOURCE:
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.source += notNullT(parser.getText());
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "source".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else if (parser.isEmptyElementTag() && "source".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else {
								logIncorrectTag("</source>", parser.getPositionDescription());									
							}
							break;
						case INTAG_RSS_GUID:
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.guid += notNullT(parser.getText());
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "guid".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else if (parser.isEmptyElementTag() && "guid".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else {
								logIncorrectTag("</guid>", parser.getPositionDescription());									
							}
							break;
						case INTAG_RSS_MEDIA_THUMBNAIL:
							// The capture starts on the thumbnail's own START_TAG because of
							// doNotReadNextTag. A later thumbnail in the same item overwrites an
							// earlier one.
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								String imageUrl = notNullT(parser.getAttributeValue(null, "url"));
								String imageWidth = parser.getAttributeValue(null, "width");
								String imageHeight = parser.getAttributeValue(null, "height");
								
								currentItem.mediaThumbnailUrl = imageUrl;
								
								// Both sizes are reset together. With width="120" and no height,
								// parseInt(null) throws after width is set, and both end as -1.
								try {
									currentItem.mediaThumbnailWidth = Integer.parseInt(imageWidth);
									currentItem.mediaThumbnailHeight = Integer.parseInt(imageHeight);
								} catch (Exception e) {
									currentItem.mediaThumbnailWidth = -1;
									currentItem.mediaThumbnailHeight = -1;
								}
								
								// For a self-closing tag the parser still reports a matching
								// END_TAG next. It reaches the non-capturing branch, which ignores
								// it.
								if (parser.isEmptyElementTag()) {
									parseInTagFlag = false;
								}
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "media:thumbnail".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else {
								logIncorrectTag("</media:thumbnail>", parser.getPositionDescription());									
							}
							break;
						case INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS:
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.mediaThumbnailKeyWorkds += notNullT(parser.getText());
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "media:keywords".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							} 
							
							else {
								logIncorrectTag("</media:keywords>", parser.getPositionDescription());
							}
							break;
						case INTAG_ATOM_LINK:
							// Only reached for self-closing <link/>, the Atom form. href is taken
							// when rel is absent or "alternate", so rel="enclosure" is ignored and
							// a later alternate link replaces an earlier one.
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								String url = notNullT(notNullT(parser.getAttributeValue(null, "href")));
								String rel = notNullT(parser.getAttributeValue(null, "rel"));
								
								if (TextUtils.isEmpty(rel) || "alternate".equalsIgnoreCase(rel)) {
									currentItem.link = url;
								}
								
								if (parser.isEmptyElementTag()) {
									parseInTagFlag = false;
								}
								
								else {
									logIncorrectTag("atom : <link/>", parser.getPositionDescription());
								}
							}
							
							else {
								logIncorrectTag("</link>", parser.getPositionDescription());
							}
							break;
						case INTAG_ATOM_CONTENT:
							// Atom content: plain or escaped-HTML text is consumed up to
							// </content> and appended to description, sharing that field's image
							// search. For xhtml content, nested elements are scanned and the last
							// <img> src is kept. Any other type is logged and left open, to be
							// closed by a later </content>.
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								String type = parser.getAttributeValue(null, "type");
								
								if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type) || "text/plain".equalsIgnoreCase(type) || "html".equalsIgnoreCase(type) || "text/html".equalsIgnoreCase(type)) {
									parser.next();
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
										if (parser.getEventType() == XmlPullParser.TEXT) {
											currentItem.description += notNullT(parser.getText()); // <content replaces description
										}
										
										if (parser.getEventType() == XmlPullParser.END_TAG && "content".equalsIgnoreCase(parser.getName())) {
											break;
										}
										
										parser.next();
									}
									
									parseInTagFlag = false;
								}
								
								else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									parser.next();
									
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
										if (parser.getEventType() == XmlPullParser.START_TAG) {
											if ("img".equalsIgnoreCase(parser.getName())) {
												currentItem.contentImgUrl = notNullT(parser.getAttributeValue(null, "src"));
											} 
										}
										
										if (parser.getEventType() == XmlPullParser.END_TAG && "content".equalsIgnoreCase(parser.getName())) {
											break;
										}
										
										parser.next();
									}
									
									parseInTagFlag = false;	
								}
								
								else {
									logIncorrectTag("wait atom: <content>", parser.getPositionDescription());
								}
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "content".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else if (parser.getEventType() == XmlPullParser.START_TAG && parser.isEmptyElementTag() && "content".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							
							else {
								logIncorrectTag("wait atom: <content> or </content>", parser.getPositionDescription());
							}
							break;
						case INTAG_ATOM_SUMMARY:
							// Mirrors the content case but fills summary and summaryImgUrl, which
							// rank below description and content in toRssItem.
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								String type = parser.getAttributeValue(null, "type");
								
								if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type) || "text/plain".equalsIgnoreCase(type) || "html".equalsIgnoreCase(type) || "text/html".equalsIgnoreCase(type)) {
									parser.next();
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
										if (parser.getEventType() == XmlPullParser.TEXT) {
											currentItem.summary += notNullT(parser.getText()); // <summary
										}
										
										if (parser.getEventType() == XmlPullParser.END_TAG && "summary".equalsIgnoreCase(parser.getName())) {
											break;
										}
										
										parser.next();
									}
									
									parseInTagFlag = false;
								}
								
								else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									parser.next();
									
									while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
										if (parser.getEventType() == XmlPullParser.START_TAG) {
											if ("img".equalsIgnoreCase(parser.getName())) {
												currentItem.summaryImgUrl = notNullT(parser.getAttributeValue(null, "src"));
											} 
										}
										
										if (parser.getEventType() == XmlPullParser.END_TAG && "summary".equalsIgnoreCase(parser.getName())) {
											break;
										}
										
										parser.next();
									}
									
									parseInTagFlag = false;	
								}
								
								else {
									logIncorrectTag("wait atom: <summary>", parser.getPositionDescription());
								}
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "summary".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else if (parser.getEventType() == XmlPullParser.START_TAG && parser.isEmptyElementTag() && "summary".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							
							else {
								logIncorrectTag("wait atom: <summary> or </summary>", parser.getPositionDescription());
							}
							break;
						case INTAG_RSS_DESCRIPTION:
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.description += notNullT(parser.getText()); // <description>
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "description".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							} 
							
							else {
								logIncorrectTag("</description>", parser.getPositionDescription());									
							}
							
							break;
						case INTAG_RSS_IMAGE:
							// Handles both <image>url</image> and the nested form. The first event
							// seen is the one after <image>, often whitespace, which trims to
							// nothing. A following child START_TAG triggers the nested scan.
							if (parser.getEventType() == XmlPullParser.TEXT) {
								currentItem.imageUrl += notNullT(parser.getText()); // <image>
							} 
							
							else if (parser.getEventType() == XmlPullParser.END_TAG && "image".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							} 
							
							else if (parser.isEmptyElementTag() && "image".equalsIgnoreCase(parser.getName())) {
								parseInTagFlag = false;
							}
							
							else if (parser.getEventType() == XmlPullParser.START_TAG) {
								// try to parse structure like:
								// <image>
								//   <url>......</url>
								// </image>
								
								while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										if ("url".equalsIgnoreCase(parser.getName())) {
											// A <url> child's text replaces anything appended so
											// far. The scan runs up to </image>, after which the
											// state closes.
											if (parser.next() == XmlPullParser.TEXT) {
												currentItem.imageUrl = notNullT(parser.getText()); // <image>
											}
										} 
									}
									
									if (parser.getEventType() == XmlPullParser.END_TAG && "image".equalsIgnoreCase(parser.getName())) {
										break;
									}
									
									parser.next();
								}
								
								parseInTagFlag = false;
							}
							
							else {
								logIncorrectTag("</image>", parser.getPositionDescription());									
							}
							
							break;
						}
					} 
					
					else {
						// At the end of an item the buffer is converted with the document path and
						// then cleared. Clearing is needed because the same buffer is reused for
						// the next item.
						if (tag == XmlPullParser.END_TAG && ("item".equalsIgnoreCase(parser.getName()) || "entry".equalsIgnoreCase(parser.getName()))) {
							RssItem ri = currentItem.toRssItem(path);
							currentItem.clear();						
							rssChannel.getItems().add(ri);
							itemsParsed++;	
							parseInTagFlag = false;
							rssInternalFlagFound = false;
						}
						
						else if (tag == XmlPullParser.START_TAG) {
							final String tagName = parser.getName();
							if (!TextUtils.isEmpty(tagName)) {
								if ("link".equalsIgnoreCase(tagName)) {
									if (!parser.isEmptyElementTag()) {
										// can be <link>.....</link>
										parseInTagFlag = true;
										inTagType = INTAG_RSS_LINK;		
									}
									else {
										// atom <link/>
										parseInTagFlag = true;	
										inTagType = INTAG_ATOM_LINK;
										doNotReadNextTag = true; // to read complete <.../> tag to current field
									}
								}
								
								else if ("title".equalsIgnoreCase(tagName)) {
									// <title>.....</title>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_TITLE;
									}
								}
								
								else if ("description".equalsIgnoreCase(tagName)) { 
									// <description>.....</description>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_DESCRIPTION;		
									}
								}
								
								else if ("content".equalsIgnoreCase(tagName)) {
									// <content  ....>.....</content> (atom)
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										doNotReadNextTag = true; // to read complete <.../> tag to current field
										inTagType = INTAG_ATOM_CONTENT;		
									}
								}
								
								else if ("summary".equalsIgnoreCase(tagName)) {
									// <summary  ....>.....</summary> (atom)
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										doNotReadNextTag = true; // to read complete <.../> tag to current field
										inTagType = INTAG_ATOM_SUMMARY;
									}
								}
								
								else if ("source".equalsIgnoreCase(tagName)) {
									// <source url="...">text</source>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_SOURCE;	
									}
								}
								
								else if ("guid".equalsIgnoreCase(tagName)) {
									// <guid>.....</guid>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_GUID;
									}
								}
								
								else if ("media:thumbnail".equalsIgnoreCase(tagName)) {
									// <media:thumbnail url="...">
									parseInTagFlag = true;
									inTagType = INTAG_RSS_MEDIA_THUMBNAIL;
									doNotReadNextTag = true; // to read complete <.../> tag to current field
								}
								
								else if ("media:keywords".equalsIgnoreCase(tagName)) {
									// <media:keywords>.....</media:keywords>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS;
									}
								}

								else if ("image".equalsIgnoreCase(tagName)) {
									// <image>.....</image>
									if (!parser.isEmptyElementTag()) {
										parseInTagFlag = true;	
										inTagType = INTAG_RSS_IMAGE;
									}
								}
							}
						}

					}
					
				} 
				
				else {
					// wait for <item>
					if (tag == XmlPullParser.START_TAG) {
						final String tagName = parser.getName();
						if (("item".equalsIgnoreCase(tagName) || "entry".equalsIgnoreCase(tagName)) && !parser.isEmptyElementTag()) {
							rssInternalFlagFound = true;
							currentItem.clear(); // prepare for new <item>
						} 
					}
				}
				
				if (!doNotReadNextTag)
					tag = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing when either string is null or empty. The string is turned into bytes with the
	 * platform default charset, and the DOM parser decodes them again. Any exception is logged and
	 * ends parsing, while items added before it remain.
	 */
	public void parseChannel(String xmlString, String link, RssChannel rssChannel, int maxItemsPerFeed) {
		try {
			if (TextUtils.isEmpty(xmlString) || TextUtils.isEmpty(link)) {
				return;
			}
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Disables external general and parameter entities where the factory supports these
			// features; an unsupported feature is skipped silently.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// features not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			Element docElement = doc.getDocumentElement();
			// Searches all descendants of the root element and uses only the first channel. A
			// document without a channel element, such as an Atom feed, leaves the RssChannel
			// unchanged.
			NodeList myNodeList = docElement.getElementsByTagName("channel"); // get <channel> node
			
			if ((myNodeList != null) && (myNodeList.getLength() > 0)) {
				Node node = myNodeList.item(0);
				Element channel = (Element) node;

				// Image
				myNodeList = channel.getElementsByTagName("image");
				if ((myNodeList != null) && (myNodeList.getLength() > 0)) {
					Element images = ((Element) myNodeList.item(0));
					
					NodeList list = images.getElementsByTagName("title");
					if ((list != null) && (list.getLength() > 0)) {
						node = list.item(0);
						rssChannel.setImageTitle(node.getTextContent());
					} 
					
					else {
						rssChannel.setImageTitle("");
					}
					
					list = images.getElementsByTagName("url");
					if ((list != null) && (list.getLength() > 0)) {
						node = list.item(0);
						rssChannel.setImageUrl(node.getTextContent());
					}
					
					else {
						rssChannel.setImageUrl("");
					}
				} 
				
				else {
					rssChannel.setImageTitle("");
					rssChannel.setImageUrl("");
				}
				
				// Channel title
				myNodeList = channel.getElementsByTagName("title");
				if ((myNodeList != null) && (myNodeList.getLength() > 0)) {
					
					Node titleNode = myNodeList.item(0);
					rssChannel.setChannelTitle(titleNode.getTextContent());
					
				} else {
					rssChannel.setChannelTitle("");
				}				
				
				// Channel link
				myNodeList = channel.getElementsByTagName("link");
				if ((myNodeList != null) && (myNodeList.getLength() > 0)) {
					
					Node titleNode = myNodeList.item(0);
					rssChannel.setChannelLink(titleNode.getTextContent());
					
				} else {
					rssChannel.setChannelLink("");
				}				
				
				// all <item> nodes
				NodeList itemNodes = channel.getElementsByTagName("item");
				
				// looping through the <item> nodes, at most maxItemsPerFeed
				if (itemNodes.getLength() > 0) {
					// Takes the first items in document order. With maxItemsPerFeed of 10 and 25
					// items, only items 0 to 9 are added.
					for (int i = 0; i < Math.min(maxItemsPerFeed, itemNodes.getLength()); i++) {
						Element item = (Element) itemNodes.item(i);
						
						Element titleNode = (Element) item.getElementsByTagName("title").item(0);
						
						// Image
						ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
						
						// <image>
						//   <url>URL of a GIF, JPEG or PNG image</url>
						//   <title>describes the image</title>
						//   <link>...</link>
						// </image>
						
						NodeList list = item.getElementsByTagName("image");
						// If the item has an <image>, only its <url> is consulted. Thumbnails and
						// description are not checked even when that url is missing.
						if ((list != null) && (list.getLength() > 0)) {
							Element image = ((Element) list.item(0));
							NodeList imageUrl = image.getElementsByTagName("url");
							if ((imageUrl != null) && (imageUrl.getLength() > 0) && (imageUrl.item(0).getFirstChild() != null)) {
								String src = imageUrl.item(0).getFirstChild().getNodeValue();
								ImageInfo imageInfo = new ImageInfo();
								imageInfo.url = src;
								imageInfo.md5 = URLEncoder.encode(src);
								images.add(imageInfo);
							}
						} 
					
						
						else {
							// <media:thumbnail url="..." width="..." height="..." />
							list = item.getElementsByTagName("media:thumbnail");
							
							if ((list != null) && (list.getLength() > 0)) {
								// Unlike the streaming path, every matching thumbnail is added
								// here. The keyword must equal "image" without trimming, and it is
								// read from the first keywords element's first child.
								Pattern pattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
								
								// <media:keywords>image</media:keywords>
								boolean hasImagesKeyWord = false;
								
								NodeList keywords = item.getElementsByTagName("media:keywords");
								if ((keywords != null) && (keywords.getLength() > 0)) {
									Element keyWord = (Element) keywords.item(0);
									if (keyWord != null && keyWord.getFirstChild() != null) {
										String s = keyWord.getFirstChild().getNodeValue();
										
										if (!TextUtils.isEmpty(s)) {
											if (s.equalsIgnoreCase("image")) {
												hasImagesKeyWord = true;
											}
										}
										
									}
								}

								for (int j = 0; j < list.getLength(); j++) {
									Element image = (Element) list.item(j);
									// getAttribute returns "" for a missing attribute, and "" does
									// not match the extension pattern.
									String imageUrl = image.getAttribute("url");
									String imageWidth = image.getAttribute("width");
									String imageHeight = image.getAttribute("height");
									String credit = image.getAttribute("credit");

									boolean successImage = true;
									
									if (!hasImagesKeyWord) {
										Matcher matcher = pattern.matcher(imageUrl);
										if (!matcher.find()) {
											successImage = false;
										}
									}
									
									if (successImage) {
										ImageInfo imageInfo = new ImageInfo();
										imageInfo.url = imageUrl;
										imageInfo.md5 = URLEncoder.encode(imageUrl);
										
										// A width or height that isn't numeric stops reading the
										// sizes, and the image is still added.
										try {
											if (!TextUtils.isEmpty(imageWidth))
												imageInfo.width = Integer.parseInt(imageWidth);
											
											if (!TextUtils.isEmpty(imageHeight))
												imageInfo.height = Integer.parseInt(imageHeight);
										} catch (NumberFormatException e) {
											// keep the sizes read so far
										}
										
										imageInfo.credit = credit;
										images.add(imageInfo);
									}
								}
								

							} 
							
							else {
								// Used only when the item has neither an image nor thumbnails. The
								// search uses the first child node's value of the first
								// description, which also covers a CDATA section.
								Element descTitleForImage = (Element) item.getElementsByTagName("description").item(0);
								if (descTitleForImage != null) {
									Node desc = descTitleForImage.getFirstChild();
									if (desc != null) {
										String s = desc.getNodeValue();
										
										Pattern pattern = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
										Matcher matcher = pattern.matcher(s);
										if (matcher.find()) {
											s = matcher.group();

											Pattern pattern2 = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
											Matcher matcher2 = pattern2.matcher(s);
											if (matcher2.find()) {
												String src = matcher2.group(1);
												ImageInfo imageInfo = new ImageInfo();
												imageInfo.url = src;
												imageInfo.md5 = URLEncoder.encode(src);
												images.add(imageInfo);
											}
										}
									}
								}
							}
						}
												

						// Each lookup takes the first matching descendant of the item, or null
						// when there is none.
						Element pubDate = (Element) item.getElementsByTagName("pubDate").item(0);
						Element linkElement = (Element) item.getElementsByTagName("link").item(0);
						Element description = (Element) item.getElementsByTagName("description").item(0);
						Element source = null;
						
						NodeList l = item.getElementsByTagName("source");
						
						if (l != null)
							source = (Element) l.item(0);
						
						Element guid = null;
						
						l = item.getElementsByTagName("guid");
						
						if (l != null)
							guid = (Element) l.item(0);

						RssItem rssItem = new RssItem();
						// Image URLs found here are stored as they appear, without the
						// relative-path resolution done in toRssItem.
						rssItem.setRssUrl(link);
						rssItem.setImages(images);
						
						// Only the first child node's value is used, without trimming. A title
						// split into text followed by CDATA keeps just the first part.
						if (titleNode != null && titleNode.getFirstChild() != null) {
							rssItem.setTitle(titleNode.getFirstChild().getNodeValue());
						} 
						
						else {
							rssItem.setTitle("");
						}
						
						// The date string is parsed by the legacy Date(String) constructor. If the
						// item has no date, or its date can't be parsed, the current time is used.
						if (pubDate != null && pubDate.getFirstChild() != null) {
							Date date;
							try {
								date = new Date(pubDate.getFirstChild().getNodeValue());
							} catch (IllegalArgumentException e) {
								date = new Date();
							}
							rssItem.setPubDate(date);
						} 
						
						else {
							rssItem.setPubDate(new Date());
						}
						
						// A source element's url attribute is not read; only its first text child
						// is used.
						if (source != null && source.getFirstChild() != null) {
							rssItem.setSource(source.getFirstChild().getNodeValue());
						} 
						
						else {
							rssItem.setSource("");
						}

						if (guid != null && guid.getFirstChild() != null) {
							rssItem.setGuid(guid.getFirstChild().getNodeValue());
						} 
						
						else {
							rssItem.setGuid("");
						}						
						
						if (linkElement != null && linkElement.getFirstChild() != null) {
							rssItem.setLink(linkElement.getFirstChild().getNodeValue());
						} 
						
						else {
							rssItem.setLink("");
						}
						
						rssChannel.getItems().add(rssItem);
					}
				}
			}
		} catch (Exception e) {
			// The log entry is tagged with TickerParser.class and includes the feed link, or
			// "<null>" when it is null.
			LogFactory.get().e(TickerParser.class, "RssChannelParser got error! url = " + (link == null ? "<null>" : link), e);
		}
	}
}
