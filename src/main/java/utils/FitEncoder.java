/*
 * Writes a list of markers to a FIT activity file through the Garmin FIT SDK encoder, in one
 * static call. The messages go out in a fixed order: file id, developer data id, device-setting
 * field descriptions, one device info message per distinct device setting, measurement field
 * descriptions, a timer start event, one record per marker, a stop event, and then one lap, one
 * session and one activity message. The earliest and latest marker timestamps become the start and
 * end times. The encoder is closed on both success and failure.
 */
package utils;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeveloperDataIdMesg;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FieldDescriptionMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SourceType;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.garmin.fit.util.SemicirclesConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import model.MMarker;

public class FitEncoder {
    /**
     * The method throws before opening anything when the list is null or empty, so no file is
     * created in that case. SDK errors while opening or closing are rethrown as plain Exceptions
     * that name the step.
     */
    public static void encodeActivity(String filename, List<MMarker> markers) throws Exception {
        FileEncoder encode;
        if ((markers == null) || (markers.size() == 0))
            throw new Exception("Empty markers list!");
        // Attempt to open FIT encoder:
        try {
            encode = new FileEncoder(new File(filename), Fit.ProtocolVersion.V2_0);
        } catch (FitRuntimeException e) {
            throw new Exception("Error opening file " + filename);
        }
        try {
        // The file's creation time is the moment of encoding, not a marker time. The same value is
        // reused as the timestamp of every device info message.
        DateTime curr_timestamp = new DateTime(new Date());
        // Every FIT file MUST contain a FileIdMessage as the first message
        FileIdMesg fileIdMesg = new FileIdMesg(); // Encode the FileIdMesg
        fileIdMesg.setManufacturer(Manufacturer.DEVELOPMENT);
        fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        fileIdMesg.setProduct(1);
        fileIdMesg.setSerialNumber(12345L);
        fileIdMesg.setTimeCreated(curr_timestamp);
        encode.write(fileIdMesg);

        // Every FIT file Developer Field MUST be defined by FieldDescriptionMesg
        // Application id of the developer data
        byte[] appId = new byte[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, -112, -23, 121, 98, -37};
        // Every field description below refers to developer data index 0. This message must
        // therefore be written before those descriptions and before any message that carries their
        // developer fields.
        DeveloperDataIdMesg developerIdMesg = new DeveloperDataIdMesg();
        for (int i = 0; i < appId.length; i++)
            developerIdMesg.setApplicationId(i, appId[i]);
        developerIdMesg.setDeveloperDataIndex((short) 0);
        encode.write(developerIdMesg);

        FieldDescriptionMesg deviceSensDescMesg = new FieldDescriptionMesg();
        deviceSensDescMesg.setDeveloperDataIndex((short) 0);
        deviceSensDescMesg.setFieldDefinitionNumber((short) 0);
        deviceSensDescMesg.setFitBaseTypeId((short) 0x85);
        deviceSensDescMesg.setFieldName(0, "sensitivity");
        deviceSensDescMesg.setUnits(0, "imp/uR");
        encode.write(deviceSensDescMesg);
        // The DeveloperField binds the description to the developer id. One object is attached to
        // every device info message, and its value is reset before each write.
        DeveloperField deviceSensField = new DeveloperField(deviceSensDescMesg, developerIdMesg);

        FieldDescriptionMesg deviceFSMDescMesg = new FieldDescriptionMesg();
        deviceFSMDescMesg.setDeveloperDataIndex((short) 0);
        deviceFSMDescMesg.setFieldDefinitionNumber((short) 0x01);
        deviceFSMDescMesg.setFitBaseTypeId((short) 0x07);
        deviceFSMDescMesg.setFieldName(0, "search_mode");
        deviceFSMDescMesg.setUnits(0, "counts");
        encode.write(deviceFSMDescMesg);
        DeveloperField deviceFSMField = new DeveloperField(deviceFSMDescMesg, developerIdMesg);

        // A single pass finds the earliest and latest timestamps and assigns each marker a device
        // profile. Markers need not be sorted, because the minimum and maximum are tracked
        // separately.
        long mintimestamp = markers.get(0).timestamp;
        long maxtimestamp = mintimestamp;
        int deviceType = markers.get(0).deviceType;
        int deviceSens = markers.get(0).sensitivity;
        int deviceFSM = markers.get(0).searchMode;
        // Profiles are kept in first-seen order, and the array maps each marker index to its
        // profile's position. For example, settings A, A, B, A give profiles [A, B] and the
        // mapping [0, 0, 1, 0].
        List<DeviceProfile> deviceProfiles = new ArrayList<>();
        short[] marker_to_deviceProfile = new short[markers.size()];
        deviceProfiles.add(new DeviceProfile(deviceType, deviceSens, deviceFSM));
        int currentdeviceProfile = 0;
        for (int m = 0; m < markers.size(); m++) {
            MMarker marker = markers.get(m);
            long timestamp = marker.timestamp;
            if (timestamp < mintimestamp)
                mintimestamp = timestamp;
            if (timestamp > maxtimestamp)
                maxtimestamp = timestamp;

            // The list is searched only when the marker differs from the last matched profile, so
            // a run of identical settings costs one comparison per marker.
            if ((marker.deviceType != deviceType) || (marker.sensitivity != deviceSens) || (marker.searchMode != deviceFSM)) {
                boolean existedDeviceProfile = false;
                for (int i = 0; i < deviceProfiles.size(); i++) {
                    DeviceProfile deviceProfile = deviceProfiles.get(i);
                    if ((marker.deviceType == deviceProfile.type) && (marker.sensitivity == deviceProfile.sens) && (marker.searchMode == deviceProfile.fsm)) {
                        currentdeviceProfile = i;
                        deviceType = marker.deviceType;
                        deviceSens = marker.sensitivity;
                        deviceFSM = marker.searchMode;
                        existedDeviceProfile = true;
                        break;
                    }
                }
                // A combination not seen before is appended and becomes the current profile.
                if (!existedDeviceProfile) {
                    deviceType = marker.deviceType;
                    deviceSens = marker.sensitivity;
                    deviceFSM = marker.searchMode;
                    deviceProfiles.add(new DeviceProfile(deviceType, deviceSens, deviceFSM));
                    currentdeviceProfile = deviceProfiles.size() - 1;
                }
            }
            marker_to_deviceProfile[m] = (short) currentdeviceProfile;
        }

        // Each profile gets one device info message whose device index equals its list position.
        // This matches the device index that each record takes from the mapping.
        for (int i = 0; i < deviceProfiles.size(); i++) {
            DeviceProfile deviceProfile = deviceProfiles.get(i);
            DeviceInfoMesg deviceInfoMesg = new DeviceInfoMesg();
            deviceInfoMesg.setDeviceType((short) 0);
            deviceInfoMesg.setDeviceIndex((short) i);
            deviceInfoMesg.setManufacturer(Manufacturer.DEVELOPMENT);
            deviceInfoMesg.setProduct(1);
            deviceInfoMesg.setProductName(MyUtils.getDeviceName(deviceProfile.type));
            deviceInfoMesg.setDescriptor("KB Radar");
            deviceInfoMesg.setSourceType(SourceType.BLUETOOTH_LOW_ENERGY);
            deviceInfoMesg.setTimestamp(curr_timestamp);

            deviceInfoMesg.addDeveloperField(deviceSensField);
            // The value is set after attaching, so the shared field object holds this profile's
            // value when the message is written.
            deviceSensField.setValue(deviceProfile.sens);

            deviceInfoMesg.addDeveloperField(deviceFSMField);
            deviceFSMField.setValue(MyUtils.getSearchMode(deviceProfile.fsm));

            encode.write(deviceInfoMesg);
        }

// Each individual Developer Field MUST be individually defined by FieldDescriptionMesg
        FieldDescriptionMesg dose_rateDescMesg = new FieldDescriptionMesg();
        // The measurement fields use definition numbers 2 to 8, after 0 and 1 taken by the device
        // fields, so every number under developer index 0 stays distinct.
        dose_rateDescMesg.setDeveloperDataIndex((short) 0);
        dose_rateDescMesg.setFieldDefinitionNumber((short) 0x02);
        dose_rateDescMesg.setFitBaseTypeId((short) 0x88);
        dose_rateDescMesg.setFieldName(0, "dose_rate");
        dose_rateDescMesg.setUnits(0, "uSv/h");
        encode.write(dose_rateDescMesg);
        DeveloperField dose_rateField = new DeveloperField(dose_rateDescMesg, developerIdMesg);

        FieldDescriptionMesg search_errorDescMesg = new FieldDescriptionMesg();
        search_errorDescMesg.setDeveloperDataIndex((short) 0);
        search_errorDescMesg.setFieldDefinitionNumber((short) 0x03);
        search_errorDescMesg.setFitBaseTypeId((short) 0x88);
        search_errorDescMesg.setFieldName(0, "search_error");
        search_errorDescMesg.setUnits(0, "%");
        encode.write(search_errorDescMesg);
        DeveloperField search_errorField = new DeveloperField(search_errorDescMesg, developerIdMesg);

        FieldDescriptionMesg cp2sFieldDescMesg = new FieldDescriptionMesg();
        cp2sFieldDescMesg.setDeveloperDataIndex((short) 0);
        cp2sFieldDescMesg.setFieldDefinitionNumber((short) 0x04);
        cp2sFieldDescMesg.setFitBaseTypeId((short) 0x88);
        cp2sFieldDescMesg.setFieldName(0, "cp2s");
        cp2sFieldDescMesg.setUnits(0, "counts");
        encode.write(cp2sFieldDescMesg);
        DeveloperField cp2sField = new DeveloperField(cp2sFieldDescMesg, developerIdMesg);

        FieldDescriptionMesg magFieldDescMesg = new FieldDescriptionMesg();
        magFieldDescMesg.setDeveloperDataIndex((short) 0);
        magFieldDescMesg.setFieldDefinitionNumber((short) 0x05);
        magFieldDescMesg.setFitBaseTypeId((short) 0x88);
        magFieldDescMesg.setFieldName(0, "magnitude");
        magFieldDescMesg.setUnits(0, "uT");
        encode.write(magFieldDescMesg);
        DeveloperField magField = new DeveloperField(magFieldDescMesg, developerIdMesg);

        FieldDescriptionMesg mag_accFieldDescMesg = new FieldDescriptionMesg();
        mag_accFieldDescMesg.setDeveloperDataIndex((short) 0);
        mag_accFieldDescMesg.setFieldDefinitionNumber((short) 0x06);
        mag_accFieldDescMesg.setFitBaseTypeId((short) 0x85);
        mag_accFieldDescMesg.setFieldName(0, "magnetic_accuracy");
        mag_accFieldDescMesg.setUnits(0, "-");
        encode.write(mag_accFieldDescMesg);
        DeveloperField mag_accField = new DeveloperField(mag_accFieldDescMesg, developerIdMesg);

        FieldDescriptionMesg tempFieldDescMesg = new FieldDescriptionMesg();
        tempFieldDescMesg.setDeveloperDataIndex((short) 0);
        tempFieldDescMesg.setFieldDefinitionNumber((short) 0x07);
        tempFieldDescMesg.setFitBaseTypeId((short) 0x88);
        tempFieldDescMesg.setFieldName(0, "temperature");
        tempFieldDescMesg.setUnits(0, "C");
        encode.write(tempFieldDescMesg);
        DeveloperField tempField = new DeveloperField(tempFieldDescMesg, developerIdMesg);

        FieldDescriptionMesg pressFieldDescMesg = new FieldDescriptionMesg();
        pressFieldDescMesg.setDeveloperDataIndex((short) 0);
        pressFieldDescMesg.setFieldDefinitionNumber((short) 0x08);
        pressFieldDescMesg.setFitBaseTypeId((short) 0x88);
        pressFieldDescMesg.setFieldName(0, "pressure");
        pressFieldDescMesg.setUnits(0, "mmHg");
        encode.write(pressFieldDescMesg);
        DeveloperField pressField = new DeveloperField(pressFieldDescMesg, developerIdMesg);

        // Date reads marker timestamps as epoch milliseconds. The events, lap, session and
        // activity all use these two bounds.
        DateTime startTime = new DateTime(new Date(mintimestamp));
        DateTime endTime = new DateTime(new Date(maxtimestamp));

        EventMesg eventMesg = new EventMesg();
        eventMesg.setTimestamp(startTime);
        eventMesg.setEvent(Event.TIMER);
        eventMesg.setEventType(EventType.START);
        encode.write(eventMesg);

        // One RecordMesg with all seven measurement fields attached is reused. Each iteration
        // overwrites the timestamp, position and field values before writing, so each written
        // record carries the current marker's values.
        RecordMesg record = new RecordMesg();
        record.addDeveloperField(dose_rateField);
        record.addDeveloperField(cp2sField);
        record.addDeveloperField(magField);
        record.addDeveloperField(search_errorField);
        record.addDeveloperField(mag_accField);
        record.addDeveloperField(tempField);
        record.addDeveloperField(pressField);
        // Records are written in list order, not time order.
        for (int m = 0; m < markers.size(); m++) {
            MMarker marker = markers.get(m);
            DateTime timestamp = new DateTime(new Date(marker.timestamp));
            record.setTimestamp(timestamp);
            record.setDeviceIndex(marker_to_deviceProfile[m]);
            // Positions are converted from degrees to the semicircle integers that FIT uses.
            record.setPositionLat(SemicirclesConverter.degreesToSemicircles(marker.lat));
            record.setPositionLong(SemicirclesConverter.degreesToSemicircles(marker.lon));
            record.setGpsAccuracy((short) marker.accuracy);
            dose_rateField.setValue((float) marker.intensity);
            search_errorField.setValue((float) marker.search_error);
            cp2sField.setValue((float) marker.cp_2s);
            record.setEnhancedAltitude((float) marker.wgs84_altitude);
            record.setEnhancedSpeed((float) marker.speed);
            // The magnetic value is divided by 1000 before storing; a marker value of 48000
            // becomes 48.0.
            magField.setValue((float) (marker.magnetic / 1000.0f));
            mag_accField.setValue(marker.mag_accuracy);
            tempField.setValue((float) marker.temperature);
            pressField.setValue((float) marker.pressure);
            // temperature
            record.setTemperature((byte) Math.round(marker.temperature));
            encode.write(record);
        }

        // The start event object is reused for the stop event, stamped with the latest marker
        // time.
        eventMesg.setTimestamp(endTime);
        eventMesg.setEvent(Event.TIMER);
        eventMesg.setEventType(EventType.STOP);
        encode.write(eventMesg);

        LapMesg lapMesg = new LapMesg();
        lapMesg.setMessageIndex(0);
        lapMesg.setTimestamp(endTime);
        lapMesg.setStartTime(startTime);
        // Elapsed and timer time are both the end minus the start of the DateTime timestamps, in
        // seconds. Markers 90 s apart give 90.0, and a single marker gives 0.
        lapMesg.setTotalElapsedTime((float) (endTime.getTimestamp() - startTime.getTimestamp()));
        lapMesg.setTotalTimerTime((float) (endTime.getTimestamp() - startTime.getTimestamp()));
        encode.write(lapMesg);

        SessionMesg sessionMesg = new SessionMesg();
        // The session covers the single lap written above: first lap index 0, lap count 1.
        sessionMesg.setMessageIndex(0);
        sessionMesg.setTimestamp(endTime);
        sessionMesg.setStartTime(startTime);
        sessionMesg.setTotalElapsedTime((float) (endTime.getTimestamp() - startTime.getTimestamp()));
        sessionMesg.setTotalTimerTime((float) (endTime.getTimestamp() - startTime.getTimestamp()));
        sessionMesg.setSport(Sport.GENERIC);
        sessionMesg.setSubSport(SubSport.GENERIC);
        sessionMesg.setFirstLapIndex(0);
        sessionMesg.setNumLaps(1);
        encode.write(sessionMesg);

        ActivityMesg activityMesg = new ActivityMesg();
        activityMesg.setTimestamp(endTime);
        activityMesg.setNumSessions(1);
        // Calculate time zone offset of UTC time
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // For UTC both the raw offset and the DST savings are zero, so the local timestamp equals
        // the end timestamp.
        long timezoneOffset = (timeZone.getRawOffset() + timeZone.getDSTSavings()) / 1000;
        activityMesg.setLocalTimestamp(endTime.getTimestamp() + timezoneOffset);
        activityMesg.setTotalTimerTime((float) (endTime.getTimestamp() - startTime.getTimestamp()));
        encode.write(activityMesg);
        } catch (Exception e) {
            // On any failure the encoder is still closed. Errors from that close are swallowed so
            // the original exception is the one rethrown.
            try {
                encode.close();
            } catch (FitRuntimeException ignored) {
            }
            throw e;
        }

        // Close the encode
        try {
            // This close is reached only after every message has been written.
            encode.close();
        } catch (FitRuntimeException e) {
            throw new Exception("Error closing encode.");
        }
    }
}
