package com.teltetro.great.gadgets.common.util;

import com.teltetro.connect.base.services.tasks.Task;
import com.teltetro.great.gadgets.common.ws.beans.JiraFieldBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Months;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ws.ObjectWrapper;

public class Util {

    private static final Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * The method shuts down the pool and waits for its tasks to terminate.
     * @param pool
     */

    public static void shutdownAndAwaitTermination(ExecutorService pool) {
        // This can block the caller for up to 60 seconds twice before it returns.
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                    log.error("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns a ThreadPoolExecutor that keeps corePoolSize threads and grows up to maximumPoolSize
     * while no thread is idle; beyond that, tasks wait in an unbounded queue. Threads are named
     * after the given name.
     */
    public static ExecutorService getDynamicThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                                               long keepAliveSeconds, String name) {
        // Each executor has its own counter, so its thread names run name-1, name-2 and so on.
        AtomicInteger threadNumber = new AtomicInteger(0);
        AtomicReference<ThreadPoolExecutor> executorRef = new AtomicReference<>();
        // The override sits on offer because the executor hands a task to the queue only once the
        // core threads are all running. Returning false there makes it add a thread up to the
        // maximum, so extra threads start before tasks queue up.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>() {
            @Override
            public boolean offer(Runnable runnable) {
                // Refusing the task makes the executor start one more thread.
                ThreadPoolExecutor executor = executorRef.get();
                int poolSize = executor.getPoolSize();
                // No thread is idle when the active count reaches the pool size. A task is refused
                // only in that state and only while the pool can still grow; otherwise it is
                // queued as usual.
                if (executor.getActiveCount() >= poolSize && poolSize < executor.getMaximumPoolSize()) {
                    return false;
                }
                return super.offer(runnable);
            }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, queue,
                runnable -> {
                    // The default factory supplies the thread's other settings. Only the name is
                    // replaced.
                    Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                    thread.setName(name + "-" + threadNumber.incrementAndGet());
                    return thread;
                },
                (runnable, pool) -> {
                    // The maximum was reached meanwhile: the task waits in the queue.
                    if (pool.isShutdown()) {
                        // After shutdown a task must fail, not wait in a queue that is no longer
                        // drained.
                        throw new RejectedExecutionException("Executor " + name + " is shut down");
                    }
                    try {
                        // put is used here, not offer, so the refusing check above does not turn
                        // the task away a second time. The queue is unbounded, so put does not
                        // wait for room.
                        queue.put(runnable);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
        // offer reads the executor through this reference, so it must be set before any task is
        // submitted. It is set before the executor is returned, and nothing can submit to it
        // earlier.
        executorRef.set(executor);
        return executor;
    }

    private static final int MAX_CLIPPED_RESPONSE_BYTES = 4096;

    /**
     * Reads at most the first 4096 bytes of a response body as UTF-8; the rest is left unread.
     */
    public static String getStringResponseClipped(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[MAX_CLIPPED_RESPONSE_BYTES];
        // IOUtils.read fills the buffer until it is full or the stream ends, so an empty body
        // gives "". A multi-byte UTF-8 character cut at the 4096-byte limit decodes to a
        // replacement character.
        int length = IOUtils.read(inputStream, buffer);
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Scrambles the bytes from index 4 up to length in place, by XOR with the first 4 bytes of
     * the buffer, which stay unchanged. Calling it a second time on the result restores the data.
     */
    public static void scrambleBufferData(byte[] data, int length) {
        // Starting at index 4 keeps the four key bytes unchanged, so the same pass undoes itself.
        // For example, data[5] is XORed with data[1]. A length of 4 or less changes nothing.
        for (int i = Integer.BYTES; i < length; i++) {
            data[i] ^= data[i % Integer.BYTES];
        }
    }

    /**
     * The method sanitizes a string containing HTML.
     *
     * @param s The string to be sanitized.
     * @return The sanitized string or the original string if it is blank without changes.
     */
    public static String sanitizeHtml(String s) {
        if (StringUtils.isBlank(s)) return s;

        // The cleaner's output is already entity-escaped.
        return Jsoup.clean(s, Safelist.none());
    }

    /**
     * The method checks that the field value type is basic and is supported; otherwise, an exception is thrown.
     * @param groupByField
     * @param supportedFieldTypes
     * @param supportedFieldCustomSchema
     */
    public static void validateGroupByField(JiraFieldBean groupByField, List<String> supportedFieldTypes, List<String> supportedFieldCustomSchema) {
        // Failing here in case if there is some weird Group By type detected. It will not be possible to query correctly.
        if (groupByField == null || (!supportedFieldTypes.contains(groupByField.getType()) && !supportedFieldCustomSchema.contains(groupByField.getSchemaCustom()) && !isStoryPointsField(groupByField.getType(), groupByField.getName()))) {
            throw new RuntimeException("Unsupported Group By field detected");
        }
    }

    /**
     * The method checks that the custom field in Jira is a Story Points (Story point estimate) field
     * @param fieldType
     * @param fieldName
     * @return
     */
    public static boolean isStoryPointsField(String fieldType, String fieldName) {
        return "number".equals(fieldType) && ("Story Points".equals(fieldName) || "Story point estimate".equals(fieldName));
    }

    public static String getTaskKey(Task task) {
        // The class name keeps equal keys from different task types apart. An anonymous or local
        // task class has no canonical name, so its prefix becomes "null".
        return task.getClass().getCanonicalName() + "-" + task.getTaskKey();
    }

    /**
     * The method returns an interval number for a specific datetime based on the provided interval start date and interval length.
     * @param dateToEvaluate The datetime to base the evaluation on.
     * @param intervalStartDate The starting date of the interval sequence.
     * @param intervalLength The length of the intervals.
     * @return an integer representing the interval number for the provided datetime.
     */
    public static int getIntervalNumberForDate(DateTime dateToEvaluate, DateTime intervalStartDate, int intervalLength) {
        // If time is not reset, the result may differ.
        if (dateToEvaluate.withTimeAtStartOfDay().isBefore(intervalStartDate.withTimeAtStartOfDay()))
            return 0;

        // Monthly intervals compare first-of-month dates, so only calendar months count. For
        // example, a start of Jan 20 and a date of Feb 3 give 1 + 1 = 2. Any other intervalLength
        // must be a positive day count. For example, a 7-day length with the date 14 days after
        // the start gives 1 + 14 / 7 = 3. Dates before the start give 0.
        if (intervalLength == Constants.VALUE_INTERVAL_1_CALENDAR_MONTH)
            return 1 + Months.monthsBetween(intervalStartDate.withDayOfMonth(1).withTimeAtStartOfDay(), dateToEvaluate.withDayOfMonth(1).withTimeAtStartOfDay()).getMonths();
        else
            return 1 + Days.daysBetween(intervalStartDate.withTimeAtStartOfDay(), dateToEvaluate.withTimeAtStartOfDay()).getDays() / intervalLength;
    }

    /**
     * The method serializes an object to a byte array.
     * @param object The object to be serialized.
     * @return The serialized object as a byte array.
     * @throws Exception if an error occurs during serialization.
     */
    public static byte[] serializeObject(Object object) throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutput out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            // The object stream buffers its data, so it must be flushed before the byte array is
            // read.
            out.flush();
            return bos.toByteArray();
        }
    }

    /**
     * The method serializes an object to a encoded string.
     * @param object The object to be serialized.
     * @return A encoded string representing the serialized object.
     * @throws Exception if an error occurs during serialization.
     */
    public static String serializeObjectAsString(Object object) throws Exception {
        byte[] objBytes = serializeObject(object);
        return Base64.getEncoder().encodeToString(objBytes);
    }

    /**
     * The method deserialize a byte array back into an object.
     * @param objectData The serialized object as a byte array.
     * @return The deserialized object.
     * @throws Exception if an error occurs during deserialization.
     */
    public static Object deserializeObject(byte[] objectData) throws Exception {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(objectData);
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            return ois.readObject();
        }
    }

    /**
     * The method deserializes a encoded string back into an object.
     * @param base64Data The serialized object as a base64 string.
     * @return The deserialized object.
     * @throws Exception if an error occurs during deserialization.
     */
    public static Object deserializeEncodedObject(String base64Data) throws Exception {
        byte[] objectData = Base64.getDecoder().decode(base64Data);
        try (ByteArrayInputStream bis = new ByteArrayInputStream(objectData);
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            return ois.readObject();
        }
    }

    /**
     * The method is to give numbers of days (Monday-Friday) given the start date and the number of days since start
     *
     * @param startDate
     * @param numberOfDaysSinceStart
     * @return
     */
    public static int getNumberOfWorkingDays(DateTime startDate, int numberOfDaysSinceStart) {
        int result = 0;

        // Offsets run from 1 to numberOfDaysSinceStart - 1, so neither the start day nor the final
        // offset is counted. For example, a Friday start with 4 gives only Monday, so 1. A value
        // of 1 or less gives 0.
        for (int i = 1; i < numberOfDaysSinceStart; i++) {
            if (startDate.plusDays(i).getDayOfWeek() == DateTimeConstants.SATURDAY ||
                    startDate.plusDays(i).getDayOfWeek() == DateTimeConstants.SUNDAY)
                continue;
            else
                result++;
        }
        return result;
    }

    public static String getLeftString(String st, int length) {
        int stringLength = st.length();
        if (stringLength <= length)
            return st;

        return st.substring(0, length);
    }

    public static String generateMD5HashForString(String inputString) throws NoSuchAlgorithmException {
        MessageDigest hashEngine = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // other JVMs. The 16-byte digest encodes to 24 Base64 characters.
        byte[] cacheContentsDigest = hashEngine.digest(inputString.getBytes());
        return Base64.getEncoder().encodeToString(cacheContentsDigest);
    }

    public static String generateMD5HashForStrings(String... values) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // Blank values are skipped completely, so ("a", "", "b") hashes the same as ("a",
            // "b"). The trailing "|" keeps ("ab") apart from ("a", "b").
            if (StringUtils.isNotBlank(value)) {
                sb.append(value);
                sb.append("|");
            }
        }

        return generateMD5HashForString(sb.toString());
    }

    public static JSONObject loadJsonObjectFromFile(String filePath) throws IOException {
        // The file is decoded with the platform default charset.
        String fileContent = new String(Files.readAllBytes(Paths.get(filePath)));
        return new JSONObject(fileContent);
    }

    /**
     * The method returns time difference (date2 - date1) as a long value in the specified TimeUnit.
     *
     * @param date1
     * @param date2
     * @param timeUnit
     * @return
     */
    public static long getDateDiff(DateTime date1, DateTime date2, TimeUnit timeUnit) {
        long diffInMillis = date2.getMillis() - date1.getMillis();
        // convert truncates toward zero, e.g. 90 minutes in HOURS gives 1. The result is negative
        // when date2 is before date1.
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The method returns a sum of durations for which the days between startDate and endDate are considered as
     * weekend days.
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static long getNumberOfNonWorkingMilliseconds(DateTime startDate, DateTime endDate) {
        // Whole weeks always hold exactly two weekend days. The start day and the days after it
        // are then walked one by one for the remainder. For example, Friday 18:00 to Monday 06:00
        // is 60 hours with no whole week. Friday's last 6 hours are working time, which leaves 54.
        // Saturday adds 24 (30 left), Sunday adds 24 (6 left), and Monday ends the walk, so the
        // result is 48 hours.
        long intervalLengthInMilliseconds = getDateDiff(startDate, endDate, TimeUnit.MILLISECONDS);
        long millisecondsInADay = DateTimeConstants.MILLIS_PER_DAY;
        long remainingMillisecondsToProcess = intervalLengthInMilliseconds;

        // Start to process the interval by calculating the full weeks first.
        long entireWeeks = intervalLengthInMilliseconds / DateTimeConstants.MILLIS_PER_WEEK;
        long nonWorkingMilliseconds = 2 * millisecondsInADay * entireWeeks;
        remainingMillisecondsToProcess -= DateTimeConstants.MILLIS_PER_WEEK * entireWeeks;

        // Detect the milliseconds remaining to the end of start date (start of next day).
        DateTime startDayWithTimeAtEndOfDay = new DateTime(startDate);
        // Days after the start day are taken as fixed blocks of MILLIS_PER_DAY, not as the real
        // length of each calendar day.
        startDayWithTimeAtEndOfDay = startDayWithTimeAtEndOfDay.plusDays(1).withTimeAtStartOfDay();
        long millisecondsToEndOfStartDay = getDateDiff(startDate, startDayWithTimeAtEndOfDay, TimeUnit.MILLISECONDS);

        // Deduct the milliseconds to the end of start date in case if it is not weekend day.
        // Consume the remaining interval time if it goes till the end of startDate.
        int dayOfWeekStartDay = startDate.getDayOfWeek();
        if (dayOfWeekStartDay == DateTimeConstants.SATURDAY || dayOfWeekStartDay == DateTimeConstants.SUNDAY) {
            if (millisecondsToEndOfStartDay < remainingMillisecondsToProcess) {
                nonWorkingMilliseconds += millisecondsToEndOfStartDay;
                remainingMillisecondsToProcess -= millisecondsToEndOfStartDay;
            } else {
                nonWorkingMilliseconds += remainingMillisecondsToProcess;
                remainingMillisecondsToProcess = 0;
            }
        } else {
            remainingMillisecondsToProcess -= millisecondsToEndOfStartDay;
        }

        // Start processing days remaining to the last day of the interval.
        // Reduce remaining time with each processed day and finish processing if it goes to 0.
        int currentDayOfWeek = dayOfWeekStartDay;
        int processedDays = 0;
        while (remainingMillisecondsToProcess > 0) {
            processedDays += 1;

            // 0 - Sunday; 6 - Saturday (weekends)
            currentDayOfWeek = (dayOfWeekStartDay + processedDays) % DateTimeConstants.DAYS_PER_WEEK == 0 ? 0 : (dayOfWeekStartDay + processedDays) % DateTimeConstants.DAYS_PER_WEEK;
            // Deduct milliseconds to the end of the currently processed day in case if it is not weekend day.
            if (currentDayOfWeek != 0 && currentDayOfWeek != 6) {
                // A weekday may take more than is left. The remainder then goes negative and the
                // loop ends there.
                remainingMillisecondsToProcess -= DateTimeConstants.MILLIS_PER_DAY;
            } else {
                // Consume the remaining interval time if it goes till the end of the currently processed day.
                if (DateTimeConstants.MILLIS_PER_DAY < remainingMillisecondsToProcess) {
                    nonWorkingMilliseconds += DateTimeConstants.MILLIS_PER_DAY;
                    remainingMillisecondsToProcess -= DateTimeConstants.MILLIS_PER_DAY;
                } else {
                    nonWorkingMilliseconds += remainingMillisecondsToProcess;
                    remainingMillisecondsToProcess = 0;
                }
            }
        }

        return nonWorkingMilliseconds;
    }

    /**
     * The method calculates and returns the time difference between two DateTime objects, excluding the milliseconds
     * that fall on weekend days.
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static long getDateDiffWithoutWeekends(DateTime startDate, DateTime endDate) {
        long timeBetweenTwoDates = getDateDiff(startDate, endDate, TimeUnit.MILLISECONDS);

        long nonWorkingDaysTime = getNumberOfNonWorkingMilliseconds(startDate, endDate);

        // With the Friday-to-Monday example above this is 60 - 48 = 12 hours.
        return timeBetweenTwoDates - nonWorkingDaysTime;
    }

    /**
     * @param list List containing String values
     * @return String that includes all values from the list separated by comma (,)
     */
    public static String getListElementsSeparatedByComma(List<String> list) {
        return String.join(",", list);
    }

    public static String escapeHTMLString(String str) {
        return (str == null || str.isEmpty()) ? str : StringEscapeUtils.escapeHtml4(str);
    }

    public static Integer safelyParseInteger(String str) {
        try {
            // parseInt does not trim, so " 5" gives null, as does null input.
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static Double safelyParseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * The method prepares and validates a provided URL. It sanitizes the URL, verifies the protocol, and
     * creates a new URL.
     *
     * @param s The URL to be prepared and validated.
     * @return The prepared URL.
     * @throws Exception If the URL protocol is not supported or if the URL syntax is invalid.
     */
    public static String prepareAndValidateURL(String s) throws Exception {
        // The cleaner strips tags and entity-escapes what is left. Unescaping afterwards turns
        // characters such as &amp; in a query back into literals before the URL is parsed.
        String sanitizedUrl = StringEscapeUtils.unescapeHtml4(sanitizeHtml(s));

        URL url = new URL(sanitizedUrl);
        // Only https is accepted; case is ignored.
        if (!url.getProtocol().equalsIgnoreCase("https"))
            throw new Exception("The URL protocol is not supported.");

        // IDN.toASCII turns an internationalised host into its ASCII form. This constructor quotes
        // characters that are illegal in each part, and toASCIIString escapes any non-ASCII that
        // remains. A missing port stays -1 and is left out.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(),
                url.getQuery(), url.getRef());
        return uri.toASCIIString();
    }

    public static boolean isDateWithTimeAtEndOfDay(DateTime currentIntervalEndDateTime) {
        return currentIntervalEndDateTime.getHourOfDay() == 23 && currentIntervalEndDateTime.getMinuteOfHour() == 59 &&
                currentIntervalEndDateTime.getSecondOfMinute() == 59 && currentIntervalEndDateTime.getMillisOfSecond() == 999;
    }

    public static List<Integer> convertStringOfCommaSeparatedIntegersToListOfIntegers(String str) {
        List<Integer> result = new ArrayList<>();

        // Tokens are not trimmed, so "1, 2" or an empty string makes parseInt throw. split drops
        // trailing empty tokens, so "1,2," gives [1, 2].
        String[] tokens = str.split(",");

        for (String token : tokens) {
            int parsedValue = Integer.parseInt(token);
            result.add(parsedValue);
        }

        return result;
    }

    /**
     * The method extracts and returns a leading number from a given string prefix separated by a space character
     * and ends by colon. For example, "1 : Initial development (MVP)" will return Integer equals to 1.
     *
     * @param str
     * @return
     */
    public static Integer extractLeadingNumberFromStringSeparatedBySpace(String str) {
        if (StringUtils.isNotBlank(str)) {
            int index = str.indexOf(":");

            // Something must come before the colon. All spaces in that part are removed, so "1 2 :
            // x" gives 12, and a non-number gives null.
            if (index > 0) {
                String beforeSymbol = str.substring(0, index);
                beforeSymbol = beforeSymbol.replaceAll(" ", "");

                return safelyParseInteger(beforeSymbol);
            }
        }

        return null;
    }

    /**
     * The method converts a String field of dates into a String containing a Date format depending on the provided
     * date String and format.
     *
     * @param dateAsString
     * @param format
     * @param timeZoneId
     * @return
     */
    public static String formatDateFieldDependingOnFormat(String dateAsString, String format, String timeZoneId) {
        DateTime date = DateTime.parse(dateAsString);

        if (format.contains("q")) {
            format = format.replaceAll("q", "M");
            // The q pattern letter is mapped to a month letter, and the month is set to the
            // quarter number, so the month field prints the quarter. For example, August (8) gives
            // ceil(8 / 3.0) = 3.
            date = date.withMonthOfYear((int) Math.ceil(date.getMonthOfYear() / 3.0));
        } else if (format.contains("ww")) {

            // ISO-8601 week of year and week-based year are substituted into the format directly
            Instant instant = Instant.ofEpochMilli(date.getMillis());
            // A blank zone id falls back to the JVM default zone. An unknown id makes ZoneId.of
            // throw.
            ZonedDateTime zdt = instant.atZone(StringUtils.isNotBlank(timeZoneId) ? ZoneId.of(timeZoneId) : ZoneId.systemDefault());
            final WeekFields iso = WeekFields.ISO;
            final int isoWeek = zdt.get(iso.weekOfWeekBasedYear());       // 2,8,35,51 (1..53)
            final int isoWeekYear = zdt.get(iso.weekBasedYear());         // may differ from zdt.getYear()

            // YYYY is replaced before YY. Otherwise a four-letter year would be split into two
            // two-digit years.
            if (format.contains("YYYY")) {
                format = format.replace("YYYY", String.format("%04d", isoWeekYear));
            }
            if (format.contains("YY")) {
                format = format.replace("YY", String.format("%02d", isoWeekYear % 100));
            }
            if (format.contains("ww")) {
                format = format.replace("ww", String.format("%02d", isoWeek));
            }

            // The year and week are already digits in the pattern, so the formatter prints them as
            // literals and formats only the remaining letters.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);

            // The sort key uses the ISO week-based year, not the calendar year. For example,
            // Sunday 2021-01-03 is week 53 of 2020 and gets the key "202053".
            return String.format("%04d", isoWeekYear) + String.format("%02d", isoWeek) + "=sb=" + zdt.format(formatter);

        } else if (format.contains("Week")) {
            SimpleDateFormat fmt;
            // A zone marker in the input selects the full timestamp pattern. Otherwise only the
            // date part is expected.
            if (dateAsString.contains("Z") || dateAsString.contains("+")) {
                fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
            } else {
                fmt = new SimpleDateFormat("yyyy-MM-dd");
            }
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(fmt.parse(dateAsString));

                // The first day of the week must be set before DAY_OF_WEEK. That way setting
                // Monday moves the date back to the Monday of its own week, not forward into the
                // next one.
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                Date monday = calendar.getTime();

                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yy.MM.dd");
                // The date is shifted to that week's Monday, and its two-digit yy.MM.dd form is
                // placed before the displayed text as the sort key.
                return dateFormat2.format(monday) + "=sb=" + dateFormat.format(monday);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        } else if (format.endsWith(" a")) {
            // A trailing AM/PM marker needs the 12-hour field, so HH becomes hh.
            format = format.replaceAll("HH", "hh");
        }

        org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forPattern(format);
        // The sort key and the displayed text are joined by "=sb=".
        return generateInternalPrefixForSortingForADateAndFormat(date, format) + "=sb=" + fmt.print(date);
    }

    public static String generateInternalPrefixForSortingForADateAndFormat(DateTime date, String format) {
        String result = "";
        // A day-name pattern (EEE) needs the full date in the key. For example, "yyyy-MM" with
        // March 2024 gives "202403". The year is not zero-padded.
        if (format.contains("EEE") || format.contains("YY") || format.contains("yy")) {
            result += date.getYear();
        }
        if (format.contains("EEE") || format.contains("MM") || format.contains("Q")) {
            result += String.format("%02d", date.getMonthOfYear());
        }
        // A week pattern adds the day of month, so dates in the same month still sort in order.
        if (format.contains("EEE") || format.contains("dd") || format.contains("ww")) {
            result += String.format("%02d", date.getDayOfMonth());
        }

        if (format.contains("HH") || format.contains("hh")) {
            result += String.format("%02d", date.getHourOfDay());
        }
        if (format.contains("mm")) {
            result += String.format("%02d", date.getMinuteOfHour());
        }
        if (format.contains("ss")) {
            result += String.format("%02d", date.getSecondOfMinute());
        }

        return result;
    }

    public static String multiplyCSVLineIfHasMultiValueField(String line) {
        if (StringUtils.isEmpty(line)) return line;

        int index = line.indexOf("~_~");
        if (index < 0) {
            return line;
        }

        boolean endsWithNewline = line.endsWith("\n");
        // Every newline in the line is removed before splitting. Only one newline is added back,
        // at the end.
        line = line.replaceAll("\n", "");
        // The line is split on every comma in it, and the pieces are joined again with commas.
        String[] values = line.split(",");

        StringBuilder tempLeftPart = new StringBuilder();
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            if (values[i].contains("~_~")) {
                StringBuilder rightPart = new StringBuilder();
                for (int j = i + 1; j < values.length; j++) {
                    rightPart.append(",").append(values[j]);
                }
                String[] multiLineFieldValues = values[i].split("~_~");
                for (int k = 0; k < multiLineFieldValues.length; k++) {
                    // The recursion handles any later field that also holds "~_~", so every
                    // combination gets its own line. For example, "a,x~_~y,b\n" becomes
                    // "a,x,b\na,y,b\n".
                    result.append(multiplyCSVLineIfHasMultiValueField(tempLeftPart + multiLineFieldValues[k] + rightPart));
                    if (k < multiLineFieldValues.length - 1) {
                        result.append("\n");
                    }
                }
                if (endsWithNewline) {
                    result.append("\n");
                }
                break;
            } else {
                tempLeftPart.append(values[i]).append(",");
            }
        }

        return result.toString();
    }

    public static String[] convertListToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static boolean matchWholeWord(String text, String word) {
        if (StringUtils.isBlank(text)) return false;
        // A blank word counts as a match. Words are compared case-sensitively, and punctuation
        // attached to a word is part of it.
        if (StringUtils.isBlank(word)) return true;

        String ws = "\\s+"; //whitespace character
        String[] words = text.split(ws);
        for (String w : words) {
            if (w.equals(word)) return true;
        }
        return false;
    }

    /**
     * Converts a list of items into a comma-separated string using a provided conversion function.
     * <p>
     * This method takes a list of items of any type and a function to convert each item to an `Object`.
     * It then joins these values into a single string, separated by commas.
     *
     * @param <T>         the type of items in the list
     * @param items      the list of items to be converted and joined
     * @param convertItem the function to convert each item to an `Object`
     * @return a comma-separated string of the converted items
     */
    public static <T> String getListElementsSeparatedByComma(List<T> items, Function<T, Object> convertItem) {
        StringBuilder builder = new StringBuilder();

        for (T item : items)
            builder.append(convertItem.apply(item)).append(',');

        // The last comma is removed, and an empty list gives "". A null converted value is printed
        // as "null".
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Converts a list of integers into a comma-separated string of integers.
     * <p>
     * This method takes a list of integers as input and returns a string of elements separated by commas.
     *
     * @param items the list of integers to be converted
     * @return a comma-separated string of integers
     */
    public static String getListOfIntegerElementsSeparatedByComma(List<Integer> items) {
        return getListElementsSeparatedByComma(items, x -> x);
    }

    public static String truncateStringWithDotsAtTheEnd(String str, int len) {
        // The result is len + 3 characters long, e.g. "abcdef" with 4 gives "abcd...". Strings of
        // three characters or fewer are never cut.
        if (str != null && str.length() > 3 && str.length() > len) {
            return str.substring(0, len) + "...";
        }
        return str;
    }

    public static <T> String webServiceResultToJSONString(T result) {
        return new com.google.gson.Gson().toJson(new ObjectWrapper(result));
    }

    public static class SerializerEntry<T> {
        final Type type;
        final com.google.gson.JsonSerializer<T> serializer;
        public SerializerEntry(Type type, com.google.gson.JsonSerializer<T> serializer) {
            this.type = type;
            this.serializer = serializer;
        }
    }

    public static <T> String webServiceResultToJSONString(T result, List<SerializerEntry<?>> serializers) {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        for (SerializerEntry<?> serializer : serializers) {
            builder.registerTypeAdapter(serializer.type, serializer.serializer);
        }
        return builder.create().toJson(new ObjectWrapper(result));
    }

    public static <T> String webServiceResultToJSONStringWithDateTimeSerializer(T result) {
        return webServiceResultToJSONString(result, List.of(new SerializerEntry<>(
                DateTime.class,
                new DateTimeSerializer()
        )));
    }

    public static String capitalizeFirstLetter(String str) {
        if (StringUtils.isBlank(str))
            return str;

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String getListOfItemsAsStringWithSeparatedValue(List<String> list, String separator) {
        if (list == null || list.isEmpty()) {
            return StringUtils.EMPTY;
        }

        StringBuilder result = new StringBuilder();
        // This sorts the caller's list in place. The separator also follows the last item, e.g.
        // ["b", "A"] with "," gives "A,b,".
        list.sort(String.CASE_INSENSITIVE_ORDER);

        for (String item : list)
            result.append(item).append(separator);

        return result.toString();
    }

    /** Check if there is at least one item from the list in String value separated by the provided separator.
     *
     * @param stringOfValuesSeparated
     * @param listOfValuesToLookFor
     * @param separator
     * @return boolean
     */
    public static boolean isAtLeastOneItemInStringOfValuesSeparated(String stringOfValuesSeparated,
                                                       List<String> listOfValuesToLookFor, String separator) {

        if (StringUtils.isBlank(stringOfValuesSeparated) || listOfValuesToLookFor == null ||
                listOfValuesToLookFor.isEmpty())
            return false;

        // Get all values from stringOfValuesSeparated
        List<String> valuesFromStringValues = Arrays.asList(stringOfValuesSeparated.split(separator));

        // Check whether the two lists have common items
        return !Collections.disjoint(valuesFromStringValues, listOfValuesToLookFor);
    }

    public static List<String> extractValuesFromCommaSeparatedStringByRemovingLeadingAndTrailingSpaces(String csvLine) {
        if (csvLine == null || csvLine.isEmpty())
            return Collections.emptyList();

        // Split the string on commas that are outside quotes, i.e. followed by an even number of quotes
        return Arrays.stream(csvLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
                .map(s -> s.replaceAll("^[ \\t]+|[ \\t]+$", ""))
                .map(s -> s.replaceAll("^\"|\"$", ""))
                .collect(Collectors.toList());
    }


    /** Get a comma-separated String from a list, and all items are enclosed in double quotes.
     *
     * @param list
     * @return String
     */
    public static String getValuesFromListCommaSeparatedInDoubleQuotes(List<String> list) {
        StringBuilder result = new StringBuilder();
        for (String item : list) {
            result.append("\"").append(item).append("\"").append(", ");
        }
        if (result.length() > 0) {
            // This removes the final ", ". For example, [a, b] gives "a", "b" with each item in
            // quotes. Quotes inside items are not escaped.
            result.delete(result.length() - 2, result.length());
        }

        return result.toString();
    }

    /**
     * Returns the current timestamp as an ISO 8601 string.
     *
     * @return Current time in ISO format
     */
    public static String currentIsoTimestamp() {
        // With the UTC offset the string ends in "Z".
        return ZonedDateTime.now(ZoneOffset.UTC).toString();
    }

    /**
     * The method converts a string to an integer.
     * If the string consists of digits only, it returns the integer value.
     * Otherwise, it returns the absolute value of the hash code of the string.
     *
     * @param input the string to convert (can be null)
     * @return the integer value of the string, its hash code, or 0 if the input is null
     */
    public static int convertStringToInt(String input) {
        String regex = "^\\d+$";
        if (input == null) {
            return 0;
        }
        if (input.matches(regex)) {
            return Integer.parseInt(input);
        } else {
          int number = input.hashCode();
          return number > 0 ? number : number * -1;
        }
    }

    public static String encodeUrl(String value) {
        // Form encoding turns spaces into "+", while a literal plus is already encoded as %2B. So
        // "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Safely convert arbitrary Jira/JSON values into a readable string. */
    public static String safelyObjectToString(Object v) {
        if (v == null) return null;

        // Primitives and common values first
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);

        // Maps (typical Jira field shapes)
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // Map keys are tried in order: displayName, then name, then uniqueName. The map's own
            // text is used only when none of them is present.
            Object dn = m.get("displayName");
            if (dn != null) return String.valueOf(dn);
            Object name = m.get("name");
            if (name != null) return String.valueOf(name);
            Object unique = m.get("uniqueName");
            if (unique != null) return String.valueOf(unique);
            return m.toString();
        }

        // Collections: join elements
        if (v instanceof Collection) {
            Collection<?> c = (Collection<?>) v;
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object o : c) {
                if (!first) sb.append(", ");
                String s = safelyObjectToString(o);
                // A null element leaves an empty slot, e.g. [a, null, b] gives "a, , b".
                if (s != null) sb.append(s);
                first = false;
            }
            return sb.toString();
        }

        // Fallback
        return String.valueOf(v);
    }

    /** Safely convert Jira value to Double. Returns null when not parsable. */
    public static Double safelyObjectToDouble(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1.0 : 0.0;
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            if (s.isEmpty()) return null;
            // Support formats like "P14", "p14"
            s = s.replaceFirst("^[Pp]", "");
            try { return Double.parseDouble(s); } catch (NumberFormatException ignored) { return null; }
        }
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            // Keys are tried in order: id, then value, then number. Each value is converted the
            // same way, so nested maps are followed.
            Object id = m.get("id");
            Double v = safelyObjectToDouble(id);
            if (v != null) return v;
            Object value = m.get("value");
            v = safelyObjectToDouble(value);
            if (v != null) return v;
            Object number = m.get("number");
            v = safelyObjectToDouble(number);
            return v;
        }
        return null;
    }

    public static int computeBatchSizeForJiraExpressionRequests(int numberOfFields, int numberOfSprintElements) {
        // More sprint elements or fields per issue give a smaller batch, never more than 1000.
        return Math.min(1000, Constants.JIRA_EXPRESSION_EVALUATE_RESULT_LIMIT / (Constants.AVERAGE_SPRINTS_PER_ISSUE * numberOfSprintElements + numberOfFields));
    }

    public static List<Integer> parseStatusIds(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            // Empty tokens are skipped, so "1, ,2" gives [1, 2]. A single malformed token makes
            // the whole result null.
            return Arrays.stream(rawValue.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            log.warn("Ignoring malformed status ids='{}': {}", rawValue, ex.getMessage());
            return null;
        }
    }
}
