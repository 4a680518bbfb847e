/*
 * Maps path aliases to program files, read from path.xml in the app's files directory with a SAX
 * parser. getPath loads the static map on first use. loadMap creates a fresh map before parsing,
 * because the new handler's startElement fills that shared map directly. A parse failure is only
 * logged and keeps any entries already read, so any alias still unmapped falls back to a derived
 * name.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import com.taldalin.hybrid.util.LogUtil;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PathMapper extends DefaultHandler {
    /**
     * Shared by all callers. Null means not yet loaded; empty means loading ran but found nothing.
     */
    private static Map<String,String> map;

    public static String getPath(Context context,String alias){
        if (map == null){
            loadMap(context);
        }

        if (map.containsKey(alias)){
            return map.get(alias);
        }

        // Fallback for an unmapped alias: alias "users" gives "users.path".
        return alias + ".path";
    }

    public static void loadMap(Context context){
        try {
            map = new HashMap<String, String>();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            //注册XML事件处理器到XMLReader
            reader.setContentHandler(new PathMapper());

            //不加载外部实体
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity is answered with empty input, so nothing outside the
                    // file is read.
                    return new InputSource(new StringReader(""));
                }
            });

            //读取并解析XML文件
            InputSource is = new InputSource("file://" + context.getFilesDir().getAbsolutePath() + File.separator + "path.xml");
            reader.parse(is);
        }
        catch (Exception ex){
            LogUtil.d("PathMapper", "解析path映射出错。");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("path")) {
            // Only elements whose local name is "path" count. A missing attribute stores null, and
            // a repeated alias keeps its last path.
            map.put(attributes.getValue("alias"), attributes.getValue("path"));
        }
    }
}
