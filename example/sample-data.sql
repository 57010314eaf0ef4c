-- Example data for the host stand-in: one device, two documents (one assigned to the device),
-- a console login with a ContentMgmt role and one without.
INSERT INTO ManagedDevice (RESOURCE_ID, UDID) VALUES (1001, 'udid-1');
INSERT INTO EnrollmentRequestToDevice (ENROLLMENT_REQUEST_ID, MANAGED_DEVICE_ID) VALUES (5001, 1001);
INSERT INTO DeviceToken (ENROLLMENT_REQUEST_ID, TOKEN_ENCRYPTED) VALUES (5001, 'token-1');
INSERT INTO DocumentDetails (DOC_ID, DOC_NAME, MIME_TYPE, CUSTOMER_ID, REPOSITORY_TYPE) VALUES (2001, 'manual.pdf', 'application/pdf', 1, 1);
INSERT INTO DocumentDetails (DOC_ID, DOC_NAME, MIME_TYPE, CUSTOMER_ID, REPOSITORY_TYPE) VALUES (2002, 'other.pdf', 'application/pdf', 1, 1);
INSERT INTO DocumentManagedDeviceRel (DOC_MD_ID, DOC_ID, MANAGEDDEVICE_ID) VALUES (3001, 2001, 1001);
INSERT INTO DocumentManagedDeviceInfo (DOC_MD_ID, ASSOCIATE) VALUES (3001, TRUE);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID) VALUES (1, 11);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID) VALUES (2, 12);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'MDM_ContentMgmt_Write');
INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_ID) VALUES (1, 1);
