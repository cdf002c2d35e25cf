/*
 * Answers a request for a CSP access token for one data source. It parses the protobuf body, loads
 * the PolicyManagerDataSource by customer and dpId, and trades its stored refresh token for an
 * access token. The token is encrypted with a fresh random key, and that key is encrypted with the
 * collector's proxy certificate; both go back with a timestamp. The static helpers can also be
 * called without a request: to generate a token, to generate and store one in the key-value store,
 * or to reuse a stored token until it expires.
 */
package com.pelvanix.SaasListener.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.crypto.CommonCrypt;
import com.pelvanix.dp.policyManager.CspAuthTokenRequestMessage;
import com.pelvanix.dp.policyManager.CspAuthTokenResponseMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.datasource.PolicyManagerDataSource;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponseErrorCode;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMCCspAuthTokenCommand extends AbstractPlatformRequestCommand<CspAuthTokenRequestMessage> {

	private static final Logger logger = LoggerFactory.getLogger(VMCCspAuthTokenCommand.class);
    /**
     * 25 × 60 × 1000 = 1,500,000 ms, that is 25 minutes, used when the policy manager has no value
     * for this property.
     */
    private static final long VMC_ACCESS_TOKEN_EXPIRY_MILLIS = 25 * 60 * 1000;
	private final long accessTokenExpiryMillis;

    public VMCCspAuthTokenCommand(ConfigStore configStore, PolicyManager policyManager, PlatformDataRequest request) {
        super(configStore, policyManager, request);
        this.accessTokenExpiryMillis  = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.VMC.value,
				IPolicyManager.PROPERTY.ACCESS_TOKEN_EXPIRY_MILLIS.value, VMC_ACCESS_TOKEN_EXPIRY_MILLIS);
    }

    @Override
    public CspAuthTokenRequestMessage parseRequest() throws Exception {
        try {
            // Reads the request body bytes as the protobuf message; a decode failure sets
            // PARSE_ERROR here and is rethrown.
            CspAuthTokenRequestMessage.Builder builder = CspAuthTokenRequestMessage.newBuilder().mergeFrom(request.getBody().getMessage());
            return builder.build();
        } catch (InvalidProtocolBufferException e) {
            errorCode = PlatformDataResponseErrorCode.PARSE_ERROR;
            throw e;
        }
    }

    @Override
    protected byte[] execute(CspAuthTokenRequestMessage requestBody) {
        Preconditions.checkNotNull(requestBody.getDpId());
        Preconditions.checkNotNull(requestBody.getCspBaseUrl());
        try {
            // Opens a session as of the current time to read the data source.
            SessionUtils sessionUtils = initializeSession(Clock.instance().getCurrentTimeMillis());

            // Looks up the data source by customer, dpId and its canonical name property, waiting
            // for the result.
            PolicyManagerDataSource dataSource = (PolicyManagerDataSource) sessionUtils.get(
                    getCustomerId(), requestBody.getDpId(), ObjectType.POLICY_MGR_DATA_SOURCE, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (dataSource == null) {
                String message = String.format("PolicyManagerDataSource not found for customerId=%d and dpId %s",
                        getCustomerId(), requestBody.getDpId());
                logger.error(message);
                throw new Exception(message);
            }

            // The customer id is turned into a string for the static helper; the key-value store
            // supplies the collector's proxy certificate.
            CspAuthTokenResponseMessage responseMessage = generateCspAuthToken(Integer.toString(getCustomerId()), getCollectorId(), requestBody.getDpId(), dataSource.getCspRefreshToken(), requestBody.getCspBaseUrl(),
                    configStore.getKeyValStore());

            logger.info("Successfully got auth token for customerId = {} and dpId {}", getCustomerId(), requestBody.getDpId());
            return responseMessage.toByteArray();
        } catch (Exception e) {
            logger.error("Exception caught for Command ", e);
            // Rethrows runtime exceptions as they are and wraps checked ones in a
            // RuntimeException, so the following return is never reached; the base execute() then
            // records FAILURE.
            Throwables.propagate(e);
            return null;
        }
    }

    private SessionUtils initializeSession(long timeStamp) throws IOException {
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore,
                DataModelFactory.createFromResources(), timeStamp);
        return new SessionUtils(session);
    }

	/**
	 * Always makes a new token and overwrites the stored one, with no cache check.
	 */
	public static CspAuthTokenResponseMessage generateAndStoreCspAuthToken(String customerId, String collectorId, String dpId,
			String cspRefreshToken, String cspBaseUrl, ConfigStore.KeyValueStore kvStore) throws Exception {
		CspAuthTokenResponseMessage responseMessage = generateCspAuthToken(customerId, collectorId, dpId, cspRefreshToken,
				cspBaseUrl, kvStore);
		DPConnectionConfigUtils.storeAccessTokenInKeyVal(customerId, dpId, responseMessage, kvStore);
		return responseMessage;
	}

	/**
	 * Returns the stored token if there is one and isTokenExpired says it is still valid for
	 * accessTokenExpiryMillis; otherwise it generates a token, stores it and returns it.
	 */
	public static CspAuthTokenResponseMessage getOrGenerateCspAuthToken(String customerId, String collectorId,
			String dpId, String cspRefreshToken, String cspBaseUrl, long accessTokenExpiryMillis, ConfigStore.KeyValueStore kvStore) throws Exception {
		CspAuthTokenResponseMessage responseFromKeyVal = DPConnectionConfigUtils.getAccessTokenFromKeyVal(customerId,
				dpId, kvStore);
		if (responseFromKeyVal != null
				&& !DPConnectionConfigUtils.isTokenExpired(responseFromKeyVal, accessTokenExpiryMillis)) {
			logger.info("Returning CSP Auth Token from Key Val for customerId={}, dpId={}", customerId, dpId);
			return responseFromKeyVal;
		}
		CspAuthTokenResponseMessage responseMessage = generateCspAuthToken(customerId, collectorId, dpId, cspRefreshToken,
				cspBaseUrl, kvStore);
		DPConnectionConfigUtils.storeAccessTokenInKeyVal(customerId, dpId, responseMessage, kvStore);
		return responseMessage;
	}

	public static CspAuthTokenResponseMessage generateCspAuthToken(String customerId, String collectorId, String dpId, String cspRefreshToken, String cspBaseUrl, ConfigStore.KeyValueStore kvStore) throws Exception{
        String accessToken;
        // A Base64-looking refresh token is treated as encrypted and decrypted with the shared
        // private key; any other value is sent as it is.
        boolean encrypted = DataSourceConfigurationHelper.isBase64(cspRefreshToken);
        if (encrypted) {
            String pem = DataSourceConfigurationHelper.getSharedPrivateKey();
            accessToken = PlatformRequestCommandUtils.getAuthTokenFromEncryptedCspToken(cspBaseUrl, cspRefreshToken, pem);
        } else {
            accessToken = PlatformRequestCommandUtils.loginWithRefreshToken(cspBaseUrl, cspRefreshToken);
        }

        // A new key on every call: 32 ASCII characters, so getBytes gives 32 bytes in common
        // charsets.
        String secretKey = CommonCrypt.randomAscii(32);
        String encryptedAccessToken = DataSourceConfigurationHelper.encryptWithAes(accessToken, secretKey.getBytes());
        String proxyCert = DPConnectionConfigUtils.getProxyCertificate(customerId, collectorId, kvStore);
        // Only the random key is encrypted with the proxy certificate, and that key in turn
        // protects the access token.
        String encryptedSecretKey = DataSourceConfigurationHelper.encrypt(secretKey, proxyCert);

        CspAuthTokenResponseMessage.Builder responseMessageBuilder = CspAuthTokenResponseMessage.newBuilder();
        responseMessageBuilder.setAuthToken(encryptedAccessToken);
        responseMessageBuilder.setSecretKey(encryptedSecretKey);
        // Marks when this token was made; the stored copy carries it.
        responseMessageBuilder.setLastUpdatedTime(Clock.instance().getCurrentTimeMillis());
        return responseMessageBuilder.build();
    }
}
