/*
 * Maps logic aliases to script paths, read from logic.xml in the app's files directory with a SAX
 * parser. getLogic loads the static map on first use. loadMap first creates a fresh map and only
 * then parses, because the new handler's startElement writes straight into that shared map. A
 * parse failure is only logged, so any entries read before it stay, and any alias still unmapped
 * falls back to a derived name.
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

/**
 * 业务映射类。
 */
public class LogicMapper extends DefaultHandler {
    /**
     * Shared by all callers. Null means not yet loaded; an empty map means loading ran but read no
     * entries.
     */
    private static Map<String,String> map;

    public static String getLogic(Context context,String alias){
        if (map == null){
            loadMap(context);
        }

        if (map.containsKey(alias)){
            return map.get(alias);
        }

        // Fallback for an unmapped alias: alias "chartTest" gives "chartTest.logic".
        return alias + ".logic";
    }

    public static void loadMap(Context context){
        try {
            map = new HashMap<String, String>();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            //注册XML事件处理器到XMLReader
            reader.setContentHandler(new LogicMapper());

            //不加载外部实体
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity is answered with empty input, so a DOCTYPE reference
                    // reads nothing.
                    return new InputSource(new StringReader(""));
                }
            });

            //读取并解析XML文件
            InputSource is = new InputSource("file://" + context.getFilesDir().getAbsolutePath() + File.separator + "logic.xml");
            reader.parse(is);
        }
        catch (Exception ex){
            LogUtil.d("LogicMapper", "解析业务映射出错。");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("logic")) {
            // An element missing an attribute stores null for it. If an alias repeats, the last
            // path read wins.
            map.put(attributes.getValue("alias"), attributes.getValue("path"));
        }
    }
}
