package com.teltetro.great.gadgets.common.services.impl.json.response.parsers;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.teltetro.great.gadgets.common.services.JiraRestService;
import com.teltetro.great.gadgets.common.util.JiraUtil;

import java.io.IOException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Streaming Gson adapters that reduce an issues array to one numeric value per issue.
 */
public class JSONResponseSearchForIssuesUtil {

    /**
     * Implements a custom adapter that only reads the value of one named field from each issue and then calls
     * a results processor in an intermittent way - so we don't store all reads values in memory.
     */
    public static class IssuesCollectionAdapter extends TypeAdapter<IssuesCollection> {

        /**
         * How many values to invoke the callback processor at a time with.
         */
        protected static final int INTERNAL_BUFFER_SIZE = 100;

        protected final JiraRestService.IFieldValuesResultsProcessor processor;
        protected final String fieldName;
        /**
         * The two arrays are reused between flushes. The processor must copy anything it keeps,
         * because the slots are overwritten after apply returns.
         */
        protected final double[] values = new double[INTERNAL_BUFFER_SIZE];
        protected final boolean[] isNull = new boolean[INTERNAL_BUFFER_SIZE];

        public IssuesCollectionAdapter(String field, JiraRestService.IFieldValuesResultsProcessor processor) {
            this.processor = processor;
            fieldName = field;
        }

        @Override
        public void write(JsonWriter jsonWriter, IssuesCollection issue) throws IOException {
            throw new NotImplementedException();
        }

        @Override
        public IssuesCollection read(JsonReader jsonReader) throws IOException {
            // Length counts every issue object. bufferIdx counts only issues whose target field
            // was found, so an issue without the field adds nothing to the buffer.
            int length = 0;
            int bufferIdx = 0;
            jsonReader.beginArray();

            while(jsonReader.hasNext()) {
                ++length;

                // Each entry consists of an issue object
                jsonReader.beginObject();
                boolean hasReadField = false;
                while(jsonReader.hasNext()) {
                    // Once the field is found, remaining top-level keys (possibly a second
                    // "fields" key) are skipped, so each issue contributes at most one value.
                    if(hasReadField) {
                        // Save some processing by skipping values after the target field
                        jsonReader.nextName();
                        jsonReader.skipValue();
                    }
                    else if("fields".equalsIgnoreCase(jsonReader.nextName())
                            && (JsonToken.BEGIN_OBJECT == jsonReader.peek())) {
                        jsonReader.beginObject();
                        while(jsonReader.hasNext()) {
                            if(hasReadField) {
                                // Save processing by skipping unnecessary fields
                                jsonReader.nextName();
                                jsonReader.skipValue();
                            }
                            else {
                                String fieldName = jsonReader.nextName();
                                if(this.fieldName.equalsIgnoreCase(fieldName)) {
                                    hasReadField = true;
                                    Double fieldValue = getFieldValue(jsonReader);
                                    // For a null entry, values[bufferIdx] keeps whatever the
                                    // previous batch left there, so the processor must check
                                    // isNull first.
                                    isNull[bufferIdx] = (null == fieldValue);
                                    if(!isNull[bufferIdx]) {
                                        values[bufferIdx] = fieldValue;
                                    }
                                    ++bufferIdx;
                                    // Flushing at exactly 100 keeps memory fixed. For example, 250
                                    // matching issues give calls with 100, 100 and then 50 values
                                    // at the end.
                                    if(INTERNAL_BUFFER_SIZE == bufferIdx) {
                                        processor.apply(values, isNull, bufferIdx);
                                        bufferIdx = 0;
                                    }
                                }
                                else {
                                    // Not interested in this field
                                    jsonReader.skipValue();
                                }
                            }
                        }
                        jsonReader.endObject();
                    }
                    else {
                        // Only interested in the 'fields' object
                        jsonReader.skipValue();
                    }
                }

                // Finished reading the issue object
                jsonReader.endObject();
            }

            // Done processing all issues - flush remaining values to the processor
            jsonReader.endArray();
            // The tail is flushed only when it is non-empty, so an empty array never calls the
            // processor.
            if(bufferIdx > 0) {
                processor.apply(values, isNull, bufferIdx);
            }

            return new IssuesCollection(length);
        }

        /**
         * Only JSON numbers count. A string, boolean, object or null is consumed and reported as a
         * missing value.
         */
        protected Double getFieldValue(JsonReader jsonReader) throws IOException {
            if(JsonToken.NUMBER == jsonReader.peek()) {
                return jsonReader.nextDouble();
            }
            else {
                jsonReader.skipValue();
                return null;
            }
        }

    }

    /**
     * Reads Cloud satisfaction fields, which hold an object whose "rating" child carries the
     * number.
     */
    public static class IssuesCollectionWithSatisfactionFieldAdapter extends IssuesCollectionAdapter {

        public IssuesCollectionWithSatisfactionFieldAdapter(String fieldName,
                                                            JiraRestService.IFieldValuesResultsProcessor fieldValuesResultsProcessor) {
            super(fieldName, fieldValuesResultsProcessor);
        }

        @Override
        protected Double getFieldValue(JsonReader jsonReader) throws IOException {
            Double result = null;
            if(JsonToken.BEGIN_OBJECT == jsonReader.peek()) {
                // The "Satisfaction" field is read as a JSON object with a child "rating" field
                jsonReader.beginObject();
                boolean hasReadField = false;
                // Keys other than "rating" have their values skipped before the loop moves on to
                // the next name.
                while(jsonReader.hasNext()) {
                    if(hasReadField) {
                        // Skip processing if the value of interest was already read
                        jsonReader.nextName();
                        jsonReader.skipValue();
                        continue;
                    }

                    String name = jsonReader.nextName();
                    if("rating".equalsIgnoreCase(name)) {
                        hasReadField = true;
                        // The rating goes through the base rule, so a rating that is not a number
                        // gives null.
                        result = super.getFieldValue(jsonReader);
                    }
                    else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            }
            else {
                jsonReader.skipValue();
            }
            return result;
        }

    }

    /**
     * Reads Server satisfaction fields, which arrive as strings and are converted by JiraUtil.
     */
    public static class ServerIssuesCollectionWithSatisfactionFieldAdapter extends IssuesCollectionAdapter {

        public ServerIssuesCollectionWithSatisfactionFieldAdapter(String fieldName,
                JiraRestService.IFieldValuesResultsProcessor fieldValuesResultsProcessor) {
            super(fieldName, fieldValuesResultsProcessor);
        }

        @Override
        protected Double getFieldValue(JsonReader jsonReader) throws IOException {
            if (JsonToken.STRING == jsonReader.peek()) {
                // The "Satisfaction" field on Jira Server contains a string representing the value
                String stringRating = jsonReader.nextString();
                Integer numericRating = JiraUtil.determineValueOfSatisfactionFieldOnServerPlatform(stringRating);
                // A string that JiraUtil cannot map comes back null and is treated as a missing
                // value.
                if (numericRating != null) {
                    return numericRating.doubleValue();
                } else {
                    return null;
                }
            } else {
                jsonReader.skipValue();
                return null;
            }
        }

    }

    /**
     * Only the entry count survives parsing. The values themselves went to the processor.
     */
    public static class IssuesCollection {

        IssuesCollection(int len) {
            length = len;
        }

        final public int length;

    }

}
