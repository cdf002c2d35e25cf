/*
 * Handles generic switch data sources, with an extra path for the UANI subtype, whose data comes
 * from an uploaded file. validate checks a UANI upload with UANIValidator. add and update first
 * copy the uploaded file from the temporary directory into a per-customer, per-provider directory
 * under /var/lib/ubuntu/uani and store its Base64-encoded new path in the config, keeping the
 * stored path when none is sent, before the inherited method runs. delete removes that directory
 * when the stored config is UANI. uploadedFilePath confines every uploaded path to subdirectories
 * of the temporary directory.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.uani.UANIDeleteStaleFiles;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

public class GenericSwitchConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

    // An uploaded file arrives in a directory of its own inside the temporary directory.
    private static final java.nio.file.Path UPLOAD_DIRECTORY = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();

    public GenericSwitchConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender, DataSourceStoreAdaptor dataStoreAdaptor,
                                                  NodeStorageAdaptor nodeStorageAdaptor, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
    }

    @Override
    public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
        // A non-null result from handleUANIModify is a failure and ends the update; null means the
        // config was rewritten in place and the inherited update continues with it.
        if (isUANIDatasource(dsConfig)) {
            SaasResultList saasResultList = handleUANIModify(dsConfig, DataSourceOperation.UPDATE);
            if (saasResultList != null) {
                return saasResultList;
            }
        }

        return super.update(dsConfig, userInitiated);
    }

    @Override
    protected boolean updateDPWithoutRestart(SupportedDataSourceEnum dataSource,
                                             Map<String, Boolean> addChangedKeys) {

        // False means the change needs a restart: no changed keys, or any certificate, thumbprint
        // or skip-validation key among them, forces that; any other set of changed keys is applied
        // without restart.
        if(NullOrEmpty.isTrue(addChangedKeys)) {
            return false;
        }

        if (addChangedKeys.containsKey("certificate") || addChangedKeys.containsKey("thumb.print") || addChangedKeys.containsKey("new.certificate")
                || addChangedKeys.containsKey("new.thumb.print") || addChangedKeys.containsKey("skip.certificate.validation")) {
            return false;
        }
        return true;
    }

    @Override
    public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
        // Same contract as update: the file is copied and the key-value list rebuilt before the
        // inherited add stores the config.
        if (isUANIDatasource(dsConfig)) {
            SaasResultList saasResultList = handleUANIModify(dsConfig, DataSourceOperation.ADD);
            if (saasResultList != null) {
                return saasResultList;
            }
        }

        return super.add(dsConfig, userInitiated);
    }

    @Override
    public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
        if (isUANIDatasource(dsConfig)) {
            return validateUANI(dsConfig);
        }

        return super.validate(dsConfig, userInitiated);
    }

    private boolean isUANIDatasource(DataSourceConfiguration dsConfig) {
        logger.info("Checking DS_SUB_TYPE={}", DPConnectionConfigUtils.getValue(dsConfig, "DS_SUB_TYPE"));
        // One entry whose key is DS_SUB_TYPE and whose value is UANI, in any letter case, is
        // enough to take the UANI path.
        return dsConfig.getKeyValueList().stream()
                .anyMatch(kv -> "DS_SUB_TYPE".equalsIgnoreCase(kv.getKey()) && "UANI".equalsIgnoreCase(kv.getValue()));
    }

    @Override
    public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
        String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
        // The UANI decision uses the stored config for this dpId rather than the request; with no
        // stored config the directory is left alone and only the inherited delete runs.
        DataSourceConfiguration oldConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId,configStoreAdapter);
        if(oldConfig != null && isUANIDatasource(oldConfig)) {
            deleteUANIFile(dpId);
        }
        return super.delete(dsConfig, userInitiated);
    }

    private void deleteUANIFile(String dpId) {
        final String fileDirectory = "/var/lib/ubuntu/uani" + File.separator + customerId + File.separator + dpId;

        try {
            ArkinFileUtils.delete(fileDirectory, ArkinFileUtils.FsType.DEFAULT);
        } catch (IOException e) {
            // The failure is only logged, so the inherited delete still proceeds.
            logger.error("Couldn't delete directory for dpId {}", dpId);
        }
    }

    private SaasResultList validateUANI(DataSourceConfiguration dsConfig) {
        String filePath = null;

        try {
            Map<String, String> kvMap = DPConnectionConfigUtils.getKeyValueMap(dsConfig);

            // 0.06 serves both as the policy default and as the fallback when reading the policy
            // throws, including when customerId is not an integer.
            double allowedCompressionRatio = 0.06;
            try {
                allowedCompressionRatio = PolicyManager.loadFromSystemProperties(configStore)
                        .getSystemValue(Integer.parseInt(customerId),
                                IPolicyManager.NAMESPACE.FILE_OPERATION.value, IPolicyManager.PROPERTY.UANI_ALLOWED_COMPRESSION_RATIO.value, 0.06);
            } catch (Exception ex) {
                logger.warn("Unable to fetch allowedCompressionRatio, default to {}, {}", allowedCompressionRatio, ex.getMessage());
            }

            UANIValidator validator = new UANIValidator(allowedCompressionRatio);
            // A path outside the upload area throws ValidationException here while filePath is
            // still null, so the catch below deletes nothing.
            filePath = uploadedFilePath(kvMap.get("DS_FILE_PATH"));
            validator.validate(Pair.of(kvMap.get("HOST"), filePath));

            // UANI Validation successful. Return success
            String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig, SupportedDataSourceEnum.GENERICSWITCH);
            // The dpId is generated with GENERICSWITCH forced and returned as both the result
            // details and the id.
            return convertToList(new SaasResult(ERROR_CODE.SUCCEEDED.getValue(), dpId, SupportedDataSourceEnum.GENERICSWITCH, dpId));
        } catch (ValidationException e) {
            // UANI Validation failed. Delete the uploaded file's directory and return failure
            if (NullOrEmpty.isFalse(filePath)) {
                // A path accepted by uploadedFilePath always has its own subdirectory of the
                // temporary directory as parent, so this removes just the rejected upload.
                try {
                    ArkinFileUtils.delete(new Path(filePath).getParent().toString(), ArkinFileUtils.FsType.DEFAULT);
                    logger.info("Deleted file {}", filePath);
                } catch (IOException ioException) {
                    logger.warn("Couldn't delete file {}", filePath);
                }
            }

            // Only ValidationException becomes a FAILED result here; other exception types reach
            // the caller of validate.
            return convertToList(new SaasResult()
                    .setErrorCode(ERROR_CODE.FAILED.getValue())
                    .setErrorDetails(e.getLocalizedMessage()));
        }
    }

    private SaasResultList handleUANIModify(DataSourceConfiguration newDSConfig, DataSourceOperation operation)  {
        logger.info("New DSConfig {}", newDSConfig);
        String dpId = DPConnectionConfigUtils.generateDataProviderId(newDSConfig);
        Map<String, String> kvMap = DPConnectionConfigUtils.getKeyValueMap(newDSConfig);
        // PWD is always overwritten with a placeholder, whatever the request sent.
        kvMap.put("PWD", "Dummy");

        try {
            // Read before saveFileIfProvided rewrites DS_FILE_PATH in the map, so the empty check
            // below reflects what the request carried.
            String newFilePath = DPConnectionConfigUtils.getValue(newDSConfig, "DS_FILE_PATH", "");

            // Copy the uploaded file into the data source directory
            saveFileIfProvided("/var/lib/ubuntu/uani", kvMap, customerId);

            if (NullOrEmpty.isTrue(newFilePath)) {
                updateFilePathWithPreviousValue(dpId, kvMap);
            }

            List<KeyValue> keyValues = kvMap.entrySet().stream()
                    .map(entry -> new KeyValue(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
            // The rebuilt list replaces the config's entries, so every map change, including the
            // copy's encoded path, reaches the inherited add or update.
            newDSConfig.setKeyValueList(keyValues);

            logger.info("FINAL DSConfig {}", newDSConfig);

            return null;
        } catch (Exception e) {
            logger.error("Couldn't save uani data source", e);

            // Any failure, such as a concurrent upload, a missing temporary file or a path outside
            // the upload area, becomes a FAILED result and the inherited method is not called.
            return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(), "Failed Saving Data Source", newDSConfig.getDataSource(), dpId));
        }
    }

    private void updateFilePathWithPreviousValue(String dpId, Map<String, String> kvMap) {
        DataSourceConfiguration existingConfig = DPConnectionConfigUtils.fetchDSConfWithDpid(customerId, dpId,
                configStoreAdapter);

        String filePath = "";
        String fileName = "";

        // With no stored config, or an empty stored path, the map is left as it was.
        if (existingConfig != null) {
            filePath = DPConnectionConfigUtils.getValue(existingConfig, "DS_FILE_PATH", "");
            fileName = DPConnectionConfigUtils.getValue(existingConfig, "DS_FILE_NAME", "");
        }

        if (NullOrEmpty.isFalse(filePath)) {
            kvMap.put("DS_FILE_PATH", filePath);
            kvMap.put("DS_FILE_NAME", fileName);
        }
    }

    private void saveFileIfProvided(String baseDirectory, Map<String, String> kvMap, String customerId) throws Exception {

        InputStream tmpFileStream = null;
        FSDataOutputStream dstStream = null;

        try {
            if(!kvMap.containsKey("DS_FILE_PATH")) {
                return;
            }

            // Uses the map's dpId entry, e.g. /var/lib/ubuntu/uani/42/dp1 for customer 42 and dpId
            // dp1; each copy goes into its own millisecond-timestamp subdirectory below it.
            String baseDPDirectory = baseDirectory + File.separator + customerId + File.separator + kvMap.get("dpId");
            UANIDeleteStaleFiles uaniDeleteStaleFiles = new UANIDeleteStaleFiles(baseDPDirectory);
            Path tmpDefaultFilePathObject = new Path(uploadedFilePath(kvMap.get("DS_FILE_PATH")));
            if (!ArkinFileUtils.exists(tmpDefaultFilePathObject.toString(), ArkinFileUtils.FsType.DEFAULT)) {
                throw new FileNotFoundException(tmpDefaultFilePathObject.toString());
            }

            // Try acquiring a lock
            final String lockFile = baseDPDirectory + File.separator + "uani.lock";
            // A false result from deleteLockFile(false) is treated as a concurrent upload and
            // aborts before any file is written.
            if(!uaniDeleteStaleFiles.deleteLockFile(false)) {
                throw new RuntimeException("Uani Upload is already in progress by another user. Please try again after sometime.");
            }

            // The lock file is created with APPEND and closed at once; nothing is written to it.
            ArkinFileUtils.create(lockFile, ArkinFileUtils.FsType.DEFAULT, EnumSet.of(ArkinFileUtils.CreateOptions.APPEND)).close();

            final String uaniFileDirectory = baseDPDirectory + File.separator + System.currentTimeMillis();

            // Open and transfer file to dst path
            final String dstPath = uaniFileDirectory + File.separator + tmpDefaultFilePathObject.getName();
            // Encoded with the platform charset, the same form uploadedFilePath decodes, so a
            // stored path can be read back later.
            String dstPathBase64 = new String(Base64.encodeBase64(dstPath.getBytes()));
            dstStream = ArkinFileUtils.create(dstPath, ArkinFileUtils.FsType.DEFAULT, EnumSet.of(ArkinFileUtils.CreateOptions.OVERWRITE));
            tmpFileStream = ArkinFileUtils.open(tmpDefaultFilePathObject.toString(), ArkinFileUtils.FsType.DEFAULT);
            IOUtils.copy(tmpFileStream, dstStream);

            kvMap.put("DS_FILE_PATH", dstPathBase64);
            kvMap.put("DS_FILE_NAME", tmpDefaultFilePathObject.getName());

            // We have saved the file to appropriate location and updated the kvMap. So delete the tmp path provided
            ArkinFileUtils.delete(tmpDefaultFilePathObject.getParent().toString(), ArkinFileUtils.FsType.DEFAULT);

            // Stale-directory cleanup runs only after the copy succeeded and the temporary upload
            // was removed.
            uaniDeleteStaleFiles.deleteStaleDirectories();
        } finally {
            CommonUtils.closeQuietly(tmpFileStream);
            CommonUtils.closeQuietly(dstStream);
        }
    }

    /** The decoded path of an uploaded file, refused unless its directory lies inside the upload area. */
    private static String uploadedFilePath(String encodedPath) {
        // Normalizing resolves .. segments before the check: /tmp/up1/../../etc/x becomes /etc/x
        // and is refused.
        java.nio.file.Path file = Paths.get(new String(Base64.decodeBase64(encodedPath))).toAbsolutePath().normalize();
        // The parent must be a strict subdirectory of the temporary directory. With /tmp as the
        // temporary directory, /tmp/up1/data.csv passes. /tmp/data.csv is refused because its
        // parent is /tmp itself, which keeps callers that delete the parent from removing the
        // temporary directory. /tmpx/a/b is refused because startsWith compares whole path
        // components.
        if (file.getParent() == null || file.getParent().equals(UPLOAD_DIRECTORY) || !file.getParent().startsWith(UPLOAD_DIRECTORY)) {
            throw new ValidationException("File is not in the upload area: " + file);
        }
        return file.toString();
    }
}
