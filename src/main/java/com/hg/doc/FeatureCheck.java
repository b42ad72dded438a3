/*
 * Maps optional library names to a marker class and makes a library usable on demand: if the
 * marker class cannot be loaded, a jar named after the library is fetched from libBaseUrl and
 * added to the class path. The outcome replaces the map entry with a Boolean, so later calls skip
 * both the class lookup and the download. requireLibrary turns a failed load into an HgException.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.Reflect;
import com.hg.util.Registry;
import com.hg.util.SysManager;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * 可选程序库的按需加载
 */
public class FeatureCheck{
    // 程序库列表,键为程序库名称,值为该库中的标记类名;检查后值变为表示是否可用的Boolean
    private static HashMap libraries = new HashMap();
    public static String libBaseUrl;

    static{
        libraries.put("poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook");
        libraries.put("jfreechart", "org.jfree.chart.JFreeChart");
        libraries.put("filters", "com.jhlabs.image.GrayscaleFilter");
        libraries.put("itext", "com.lowagie.text.pdf.PdfWriter");
        libraries.put("fgio", "org.freehep.graphics2d.VectorGraphics");
        libraries.put("liquidlnf", "com.birosoft.liquid.LiquidLookAndFeel");
        libraries.put("mail", "javax.mail.Message");
        libraries.put("hghub", "com.hg.hub.SqlhubFrame");
        libraries.put("bsh", "bsh.Interpreter");

        String base = SysManager.getProperty("serverUrl", "");
        if (base.length() > 0) {
            libBaseUrl = base + "/_lib/";
        } else {
            // 未设服务地址时取本机主目录下的_lib(文档服务启动时把jar复制到这里)
            libBaseUrl = new File(SysManager.homePath + "_lib/").toURI().toString();
        }
    }

    /**
     * 确保指定的程序库可加载,未下载则立即下载它
     *
     * @throws com.hg.util.HgException 程序库不存在
     */
    public static void requireLibrary(String libraryName) throws HgException{
        if (!loadLibrary(libraryName)){
            throw new HgException("找不到程序库:" + libraryName + ".jar");
        }
    }

    /**
     * 检查程序库是否可用,标记类不存在时从服务器加载对应的jar,结果会被缓存
     */
    public static boolean loadLibrary(String libraryName){
        try{
            // An unknown library name gives null here, and calling toString on it throws; the
            // outer catch then stores FALSE under that name, so the method returns false.
            Object clsName = libraries.get(libraryName);
            if (!(clsName instanceof Boolean)){
                try{
                    Class.forName(clsName.toString());
                } catch (Throwable t){
                    // For example, itext resolves to libBaseUrl followed by itext.jar.
                    String lib = libBaseUrl + libraryName + ".jar";
                    Registry.broadcast("加载程序库:" + lib);
                    // 下载并加入类路径中
                    Reflect.addToClassPath(new URL(lib));
                    // Looks the class up again once the jar is on the class path; if it still
                    // fails, the outer catch records FALSE so the download is not retried.
                    Class.forName(clsName.toString());
                }
                libraries.put(libraryName, Boolean.TRUE);
            }
        } catch (Throwable t){
            libraries.put(libraryName, Boolean.FALSE);
        }
        return (Boolean) libraries.get(libraryName);
    }

    // 检查类是否存在
    public static boolean isClassPresent(String className){
        try{
            Class.forName(className);
            return true;
        } catch (Throwable e){
            return false;
        }
    }
}
