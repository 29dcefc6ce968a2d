/*
 * Converts N-Triples files into Turtle, one file per language code. convertLanguage builds
 * matching .nt input and .ttl output paths from the language and a version string. convert then
 * streams every statement from an NTripleReader into a TurtleWriter, both over UTF-8. The prefixes
 * are written before any statement because TurtleWriter only shortens URIs against namespaces
 * already registered. The language namespaces embed the version with underscores turned into
 * hyphens.
 */
package com.fenrerix.core.rdf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class NTripleToTurtle {

    public static void main(String[] args) throws IOException {
        // convert languages
        // to run this, insert the proper path name first
        for (String language : new String[] {"eng", "deu", "nld", "fra", "esp", "intl"}) {
            convertLanguage(language, "2016_11_11");
        }
    }

    private static void convertLanguage(String language, String version) throws IOException {
        // The version is used twice: unchanged in the file names, and with '_' replaced by '-' in
        // the namespace URIs passed to convert.
        convert("/Users/user/Projects/app/genres/src/main/resources/com/fenrerix/genres/rdf/fenrerix_" + language + "_" + version + ".nt",
                "/Users/user/Projects/app/genres/src/main/resources/com/fenrerix/genres/rdf/fenrerix_" + language + "_" + version + ".ttl", version.replace('_', '-'));
    }

    public static void convert(String inputFilename, String outputFileName, String version) throws IOException {
        // reading
        try (final NTripleReader reader = new NTripleReader(new InputStreamReader(new FileInputStream(inputFilename), StandardCharsets.UTF_8));
             final TurtleWriter writer = new TurtleWriter(new OutputStreamWriter(new FileOutputStream(outputFileName), StandardCharsets.UTF_8))) {
            // these prefixes are declared whether or not the data uses them
            writer.writePrefix("deu", "http://www.vendor.example/genres/deu/" + version + "/");
            writer.writePrefix("fra", "http://www.vendor.example/genres/fra/" + version + "/");
            writer.writePrefix("esp", "http://www.vendor.example/genres/esp/" + version + "/");
            writer.writePrefix("nld", "http://www.vendor.example/genres/nld/" + version + "/");
            writer.writePrefix("eng", "http://www.vendor.example/genres/eng/" + version + "/");
            writer.writePrefix("intl", "http://www.vendor.example/genres/intl/" + version + "/");
            writer.writePrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            writer.writePrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
            writer.writePrefix("owl", "http://www.w3.org/2002/07/owl#");
            writer.writePrefix("wde", "http://www.wikidata.org/entity/");
            writer.writePrefix("dbr", "http://live.dbpedia.org/resource/");
            Statement statement;
            // Runs until readStatement returns null. Closing the TurtleWriter on leaving the try
            // block writes the last pending " ." terminator, which writing a statement alone does
            // not emit.
            while ((statement = reader.readStatement()) != null) {
                writer.write(statement);
            }
        }
    }
}
