/*
 * Stores completed recommendations as XML files under a done folder relative to the working
 * directory, and reads them back. The constructor creates that folder. markAsDone writes one file
 * per recommendation into a subfolder named after its proxy instance id, and
 * getDoneRecommendations parses the files in every subfolder into Recommendation objects.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class RecommendCache
{
    private String RECOMMEND_FOLDER_DONE = "./infra/recommend" + File.separator + "done";

    public RecommendCache()
    {
        if (!new File(RECOMMEND_FOLDER_DONE).exists()) {
            new File(RECOMMEND_FOLDER_DONE).mkdirs();
        }
    }

    public void markAsDone(Recommendation recommendation) throws PssInternalException
    {
        String recommendFilePath = RECOMMEND_FOLDER_DONE + File.separator + recommendation.getProxyInstanceId();
        File recommendFile = new File(recommendFilePath);
        // The result of mkdirs is not checked, so an instance folder that already exists is fine.
        recommendFile.mkdirs();

        // The reason and parameters are not in the file name, so a later recommendation with the
        // same technology code, server and name under the same instance overwrites the earlier
        // file.
        recommendFilePath += File.separator + getFileName(recommendation);

        new XmlPrinter(recommendation.toXml()).print(recommendFilePath);
    }

    private String getFileName(Recommendation recommendation)
    {
        return recommendation.getRecommendTechnologyCode() + "_" + recommendation.getRecommendServerName() + "_" + recommendation.getRecommendName() + ".xml";
    }

    public LinkedList<Recommendation> getDoneRecommendations() throws PssInternalException
    {
        return getRecommendations(RECOMMEND_FOLDER_DONE);
    }

    public LinkedList<Recommendation> getRecommendations(String path) throws PssInternalException
    {
        LinkedList<Recommendation> recommendations = new LinkedList<Recommendation>();
        // Only one level of subfolders is scanned: files at the top level are skipped, and every
        // file inside a subfolder is parsed as XML whatever its extension.
        for (File instanceFolder:new File(path).listFiles()) {
            if (instanceFolder.isDirectory()) {
                for (File file:instanceFolder.listFiles()) {
                    Element root = new XmlBuilder(file).getRoot();
                    Recommendation recommendation = new Recommendation(root);
                    recommendations.add(recommendation);
                }
            }
        }

        return recommendations;
    }

}
