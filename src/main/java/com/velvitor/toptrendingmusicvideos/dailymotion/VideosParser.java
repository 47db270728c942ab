package com.velvitor.toptrendingmusicvideos.dailymotion;

import com.velvitor.toptrendingmusicvideos.dailymotion.model.Video;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class used to parse JSON responses from the Dailymotion API
 * from video list.
 */
public final class VideosParser {
	
	/**
	 * Maps JSON strings to Java objects.
	 */
	private JsonFactory mJsonFactory = new JsonFactory();
	
	/**
	 * Returns list of video metadata objects from the provided JSON data.
	 *  
	 * @param jsonString The JSON data (video information).
	 * @return A list of video metadata objects.
	 * @throws IOException 
	 */
	public List<Video> parseVideoList(String jsonString) throws IOException {
		JsonParser jsonParser = null;
		try {
			jsonParser = mJsonFactory.createJsonParser(jsonString);
			return parseVideoListInternal(jsonParser);

		} finally {
			if (jsonParser != null) {
				jsonParser.close();
			}
		}
	}

	/**
	 * Skips tokens up to the first array, which is assumed to hold the video objects; input with
	 * no array throws an IOException.
	 */
	private List<Video> parseVideoListInternal(JsonParser jsonParser) throws IOException {
		List<Video> videoList = new ArrayList<>();

		JsonToken token = jsonParser.nextToken();
		while (token != JsonToken.START_ARRAY) {
			if (token == null) {
				throw new IOException("No video list in the response");
			}
			token = jsonParser.nextToken();
		}

		// Each iteration starts at an object's START_OBJECT; parseVideo consumes it up to the
		// matching END_OBJECT.
		while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
			videoList.add(parseVideo(jsonParser));
		}

		return videoList;
	}

	private Video parseVideo(JsonParser jsonParser) throws IOException {
        Video video = new Video();
        JsonToken currentToken = jsonParser.nextToken();

        // Unknown fields are skipped only when their value is a scalar; an object or array value
        // would break the loop.
        while (currentToken == JsonToken.FIELD_NAME) {
            String fieldName = jsonParser.getCurrentName();

            if ("duration".equals(fieldName)) {
                // A null or non-numeric duration becomes 0.
                video.setDuration(jsonParser.nextLongValue(0));

            } else if ("id".equals(fieldName)) {
                video.setId(jsonParser.nextTextValue());

            } else if ("thumbnail_720_url".equals(fieldName)) {
                video.setThumbnailUrl(jsonParser.nextTextValue());

            } else if ("title".equals(fieldName)) {
                video.setTitle(jsonParser.nextTextValue());

            } else if ("views_total".equals(fieldName)) {
                video.setViewsCount(jsonParser.nextLongValue(0));
            }

            currentToken = jsonParser.nextToken();
        }

        return video;
    }
}
