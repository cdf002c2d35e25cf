/*
 * Validates an uploaded zip of CSV files for one device, given as a pair of the expected host and
 * the zip path. The zip is extracted to a temporary directory and each CSV file is read row by row
 * through its own row validator. Key columns gathered from some files feed the validators of later
 * files, so the file order matters: switch port names go to the port-channel and MAC-table checks,
 * VRF names go to the router-interface and routes checks, and switch ports plus router interfaces
 * go to the neighbors check. The first FQDN in the switch file must equal the given host. On any
 * failure the uploaded zip is deleted and a ValidationException is thrown, and the temporary
 * directory is removed in every case.
 */
package com.pelvanix.SaasListener.config;

import com.google.common.collect.Sets;
import com.opencsv.CSVReader;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.uani.UANIConstants;
import com.pelvanix.dataproviders.uani.UANIZipHandler;
import com.pelvanix.dataproviders.uani.headers.L3SwitchDeviceHeader;
import com.pelvanix.dataproviders.uani.headers.RouterInterfaceHeader;
import com.pelvanix.dataproviders.uani.headers.RoutesHeader;
import com.pelvanix.dataproviders.uani.headers.SwitchPortHeader;
import com.pelvanix.dataproviders.uani.headers.VrfHeader;
import com.pelvanix.dataproviders.uani.validators.CsvL2BridgeValidator;
import com.pelvanix.dataproviders.uani.validators.CsvL3SwitchDeviceValidator;
import com.pelvanix.dataproviders.uani.validators.CsvMacAddressTableValidator;
import com.pelvanix.dataproviders.uani.validators.CsvNeighborsValidator;
import com.pelvanix.dataproviders.uani.validators.CsvPeerDeviceValidator;
import com.pelvanix.dataproviders.uani.validators.CsvPortChannelValidator;
import com.pelvanix.dataproviders.uani.validators.CsvRouterInterfaceValidator;
import com.pelvanix.dataproviders.uani.validators.CsvRoutesValidator;
import com.pelvanix.dataproviders.uani.validators.CsvSwitchPortValidator;
import com.pelvanix.dataproviders.uani.validators.CsvVRFValidator;
import com.pelvanix.dataproviders.uani.validators.IValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

import javax.validation.ValidationException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UANIValidator implements IValidator {
    /**
     * Passed to a new UANIZipHandler on each validate call.
     */
    private final double allowedCompressionRatio;
    private static final Logger LOGGER = LoggerFactory.getLogger(UANIValidator.class);

    public UANIValidator(double allowedCompressionRatio) {
        this.allowedCompressionRatio = allowedCompressionRatio;
    }

    /**
     * It returns null when an optional file is absent or its existence check fails. Otherwise it
     * returns the distinct values of the headerName column from the data rows, in file order.
     */
    private Set<String> validateFile(String filePath, IValidator validator, String headerName, boolean isMandatory, String zipFileName)
            throws ValidationException {
        // The file name is used only in error messages.
        String fileName = new Path(filePath).getName();
        try {
            boolean exists = ArkinFileUtils.exists(filePath, ArkinFileUtils.FsType.LOCAL);

            if (isMandatory && !exists) {
                throw new ValidationException(String.format("File %s expected as part of zip", fileName));
            } else if (!isMandatory && !exists) {
                //file does not exist, and it is not needed
                return null;
            }
        } catch (IOException e) {
            // An existence check that itself fails is fatal only for mandatory files.
            LOGGER.warn("File existence could not detected", e);
            if (isMandatory) {
                throw new ValidationException(String.format("File %s could not be checked in zip", fileName));
            }
            return null;
        }

        Set<String> rowKeys = Sets.newLinkedHashSet();
        // Rows are numbered from 1 and the header row is row 1; it also goes through the
        // validator.
        int rowNumber = 1;
        try (InputStream inputStream = new FileInputStream(filePath);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                CSVReader csvReader = new CSVReader(bufferedReader, ',')) {
            Iterator<String[]> iterator = csvReader.iterator();
            // Stays -1 when headerName is null or empty or the header is not found, and then an
            // empty set is returned.
            int rowKey = -1;
            while (iterator.hasNext()) {
                String[] rowData = iterator.next();
                validator.validate(Pair.of(rowData, rowNumber));
                if (rowNumber == 1 && NullOrEmpty.isFalse(headerName)) {
                    rowKey = getRowKey(headerName, rowData);
                }
                if (rowNumber > 1 && rowKey != -1) {
                    // Only data rows are collected; a row shorter than the key column raises an
                    // index error, which surfaces as "Failed to parse row".
                    rowKeys.add(rowData[rowKey]);
                }
                rowNumber++;
            }
        } catch(ValidationException e) {
            // rowNumber has not yet been incremented, so the message names the row that failed,
            // e.g. "... row=3 file=x.csv in y.zip".
            throw new ValidationException(String.format
                    ("%s row=%s file=%s in %s", e.getLocalizedMessage(), rowNumber, fileName, zipFileName));
        } catch (Exception e) {
            // Any other error, including from the CSV reader, is logged and reported with the row
            // and file.
            String message = String.format("Failed to parse row=%s file=%s in %s", rowNumber, fileName, zipFileName);
            LOGGER.error(message, e);
            throw new ValidationException(message);
        }

        return rowKeys;
    }

    /**
     * Return index of a key, in a row of the CSV file
     */
    private int getRowKey(String headerName, String[] rowData) {
        // Exact, case-sensitive match; the first matching column wins.
        for (int i = 0; i < rowData.length; i++) {
            if (rowData[i].equals(headerName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public <E> void validate(E element) throws ValidationException {
        // The left value is the expected host and the right value is the zip path; an element of
        // another type fails the cast and ends in the generic error below.
        Pair<String, String> hostFilePair = (Pair<String, String>) element;
        UANIZipHandler zipExtractor = new UANIZipHandler(allowedCompressionRatio);
        String basePath = null;
        try {
            basePath = zipExtractor.getUaniTmpExtractedPath(hostFilePair.getRight());
            String zipFileName = new Path(hostFilePair.getRight()).getName();
            CsvL3SwitchDeviceValidator l3SwitchDeviceValidator = new CsvL3SwitchDeviceValidator();
            Set<String> rowKeys = validateFile(basePath + File.separator + UANIConstants.SWITCH_FILENAME, l3SwitchDeviceValidator,
                    L3SwitchDeviceHeader.FQDN.getHeader(), true, zipFileName);
            // Takes the first FQDN value in the switch file; a switch file with only a header
            // leaves the set empty, and the resulting exception ends in the generic error.
            String host = rowKeys.iterator().next();
            if (!host.equals(hostFilePair.getLeft())) {
                throw new ValidationException(String.format("Mismatch in IP/FQDN with the field provided in %s file in %s", UANIConstants.SWITCH_FILENAME, zipFileName));
            }
            // Optional, and no key column is collected from it.
            validateFile(basePath + File.separator + UANIConstants.PEER_DEVICE_FILENAME, new CsvPeerDeviceValidator(), null, false, zipFileName);
            CsvSwitchPortValidator switchPortValidator = new CsvSwitchPortValidator();
            // Switch port names are needed by the port-channel and MAC-table validators and for
            // the neighbor check.
            Set<String> switchPorts = validateFile(basePath + File.separator + UANIConstants.SWITCH_PORT_FILENAME, switchPortValidator,
                    SwitchPortHeader.NAME.getHeader(), true, zipFileName);
            validateFile(basePath + File.separator + UANIConstants.PORT_CHANNEL_FILENAME, new CsvPortChannelValidator(switchPorts), null,
                    false, zipFileName);
            CsvVRFValidator vrfValidator = new CsvVRFValidator();
            // VRF names are needed by the router-interface and routes validators, so this file
            // must be read before both.
            Set<String> vrfKeys = validateFile(basePath + File.separator + UANIConstants.VRF_FILENAME, vrfValidator,
                    VrfHeader.NAME.getHeader(), true, zipFileName);
            CsvRouterInterfaceValidator routerInterfaceValidator = new CsvRouterInterfaceValidator(vrfKeys);
            String routerInterfaceFilePath = basePath + File.separator + UANIConstants.ROUTER_INTERFACE_FILENAME;
            Set<String> routerInterfaces = validateFile(routerInterfaceFilePath, routerInterfaceValidator,
                    RouterInterfaceHeader.NAME.getHeader(), true, zipFileName);
            // Neighbors may refer to either switch ports or router interfaces, so both name sets
            // are merged.
            Set<String> interfaces = Sets.newHashSet();
            interfaces.addAll(CollectionUtils.emptyIfNull(switchPorts));
            interfaces.addAll(CollectionUtils.emptyIfNull(routerInterfaces));
            CsvRoutesValidator routesValidator = new CsvRoutesValidator(vrfKeys);
            validateFile(basePath + File.separator + UANIConstants.ROUTES_FILENAME, routesValidator,
                    RoutesHeader.NAME.getHeader(), true, zipFileName);
            String neighborsFilePath = basePath + File.separator + UANIConstants.NEIGHBORS_FILENAME;
            validateFile(neighborsFilePath, new CsvNeighborsValidator(interfaces), null, false, zipFileName);
            validateFile(basePath + File.separator + UANIConstants.MAC_TABLE_FILENAME, new CsvMacAddressTableValidator(switchPorts), null, false, zipFileName);
            validateFile(basePath + File.separator + UANIConstants.L2BRIDGES_FILENAME, new CsvL2BridgeValidator(), null, false, zipFileName);
        } catch (ValidationException e) {
            // The rejected upload is deleted from the default file system before the validation
            // message is rethrown unchanged.
            deleteFile(hostFilePair.getRight());
            throw e;
        } catch (Exception ex) {
            // Unexpected errors are logged in full but shown to the caller only as a generic
            // message.
            LOGGER.error("", ex);
            deleteFile(hostFilePair.getRight());
            throw new ValidationException("Something went wrong. Please contact admin.");
        } finally {
            // Runs even when extraction failed and basePath is still null.
            zipExtractor.deleteTmpDirectory(basePath);
        }
    }

    private void deleteFile(String file) {
        try {
            ArkinFileUtils.delete(file, ArkinFileUtils.FsType.DEFAULT);
        } catch (IOException e) {
            // A failed delete is only logged, so the original validation exception still
            // propagates.
            LOGGER.warn("Couldn't delete file {}", file);
        }
    }
}
