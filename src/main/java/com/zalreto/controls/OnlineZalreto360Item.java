/*
 * Builds items from a server XML listing and loads their previews from the network. readFromXml
 * walks the document, and for each SharedElement start tag readInfo fills a fresh
 * Zalreto360ItemInfo and the image link from the element's children. Only panorama, image and
 * object items are returned, in document order. getPreviewStream opens the stored ImgLink URL.
 */
package com.zalreto.controls;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.zalreto.OnlineItemType;
import com.zalreto.panorama.loader.DownloadableItem;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OnlineZalreto360Item extends Zalreto360Item implements DownloadableItem
{
    private static final String LOG_TAG = OnlineZalreto360Item.class.getName();
    private String imageLink;

    /**
     * Set only when the liked element reads exactly "Yes". Any other text, or a missing element,
     * leaves it false.
     */
    public boolean isLiked;

    protected Zalreto360ItemInfo info;

    protected OnlineZalreto360Item(AsyncContext context, Zalreto360ItemInfo info, Context screenContext)
    {
        super(context, screenContext);
        this.info = info;
    }

    private static OnlineItemType getItemType(int elementTypeId)
    {
        return OnlineItemType.fromCode(elementTypeId);
    }

    private static OnlineZalreto360Item readInfo(AsyncContext context, XmlPullParser parser,
                                                Context screenContext) throws IOException, XmlPullParserException
    {
        Zalreto360ItemInfo info = new Zalreto360ItemInfo();
        OnlineZalreto360Item item = new OnlineZalreto360Item(context, info, screenContext);

        // Reads the children of one SharedElement and stops at the first END_TAG that next()
        // returns. Text and other events that are not start tags are passed over.
        while(true)
        {
            int state = parser.next();

            if(state == XmlPullParser.END_TAG)
                break;

            int eventType = parser.getEventType();

            if(eventType != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();

            if(name.equals("id"))
            {
                String text = XmlHelper.readText(parser);
                // Integer.decode accepts decimal, hex and octal forms, so "0x1F" gives 31 and
                // "010" gives 8. Non-numeric text throws NumberFormatException out of the whole
                // parse.
                item.info.id = Integer.decode(text);
            }
            else if(name.equals("SharedElementTypeID"))
            {
                String text =  XmlHelper.readText(parser);
                int elementTypeId = Integer.decode(text);

                // The numeric code is mapped with OnlineItemType.fromCode, and readFromXml filters
                // on the result.
                item.info.itemType = getItemType(elementTypeId);
            }
            else if(name.equals("name"))
            {
                String text =  XmlHelper.readText(parser);
                item.info.name = text;
            }
            else if(name.equals("author-full"))
            {
                String text =  XmlHelper.readText(parser);
                item.info.author = text;
            }
            else if(name.equals("brand"))
            {
                String text =  XmlHelper.readText(parser);
                item.info.brand = text;
            }
            else if(name.equals("description"))
            {
                String text =  XmlHelper.readText(parser);
                item.info.description = text;
            }
            else if(name.equals("pin"))
            {
                String text =  XmlHelper.readText(parser);
                item.info.pin = text;
            }
            else if(name.equals("ImgLink"))
            {
                String link =  XmlHelper.readText(parser);
                item.imageLink = link;
            }
            else if(name.equals("liked"))
            {
                String likedStr =  XmlHelper.readText(parser);

                if("Yes".equals(likedStr))
                    item.isLiked = true;
            }
            else
            {
                // Elements with any other name are skipped along with their content.
                XmlHelper.skip(parser);
            }
        }

        return item;
    }

    public static OnlineZalreto360Item[] readFromXml(AsyncContext context, String xml,
                                                    Context screenContext) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        ArrayList<OnlineZalreto360Item> items = new ArrayList<OnlineZalreto360Item>();

        while(true)
        {
            int state = parser.next();
            if(state == XmlPullParser.END_DOCUMENT)
                break;

            String name = parser.getName();

            // getName runs for every event, but name is compared only once state is known to be
            // START_TAG. On other events getName gives null, which is therefore never
            // dereferenced.
            if(state == XmlPullParser.START_TAG && name.equals("SharedElement"))
            {
                OnlineZalreto360Item item = readInfo(context, parser, screenContext);
                OnlineItemType itemType = item.getInfo().itemType;

                // Items of any other type are parsed and then dropped.
                if(    itemType == OnlineItemType.Panorama
                    || itemType == OnlineItemType.Image
                    || itemType == OnlineItemType.Object)
                {
                    items.add(item);
                }
            }
        }

        OnlineZalreto360Item[] resultArray = items.toArray
                (
                        new OnlineZalreto360Item[items.size()]
                );

        return resultArray;
    }

    public String getImageLink()
    {
        return imageLink;
    }

    @Override
    public InputStream getPreviewStream()
    {
        try
        {
            URL url = new URL(imageLink);
            URLConnection connection = url.openConnection();
            // Allows cached responses for the image URL.
            connection.setUseCaches(true);
            return connection.getInputStream();
        }
        catch (MalformedURLException e)
        {
            Log.e(LOG_TAG, "", e);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "", e);
        }

        // Reached after a bad URL or an I/O failure, both logged; callers get null instead of a
        // stream.
        return null;
    }

    @Override
    public Zalreto360ItemInfo getInfo() {
        return info;
    }
}
