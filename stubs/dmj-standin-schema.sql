-- Stand-in for the host server framework's schema: only the tables and columns this library and
-- the stand-ins read. Applied by the stand-in com.adventnet.mfw.Starter at every start.
CREATE TABLE IF NOT EXISTS CustomerInfo (
    CUSTOMER_ID BIGINT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS TaskDetails (
    TASK_ID BIGINT PRIMARY KEY,
    TYPE INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS TaskToCustomerRel (
    TASK_ID BIGINT NOT NULL REFERENCES TaskDetails (TASK_ID) ON DELETE CASCADE,
    CUSTOMER_ID BIGINT NOT NULL REFERENCES CustomerInfo (CUSTOMER_ID) ON DELETE CASCADE,
    PRIMARY KEY (TASK_ID, CUSTOMER_ID)
);
CREATE TABLE IF NOT EXISTS AaaUser (
    USER_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(250) NOT NULL,
    DESCRIPTION VARCHAR(250)
);
-- the roles of a user, read by DMUserHandler
CREATE TABLE IF NOT EXISTS UserRoleRel (
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    ROLE_NAME VARCHAR(250) NOT NULL,
    PRIMARY KEY (USER_ID, ROLE_NAME)
);
-- the customers a login may manage, read by CustomerInfoUtil
CREATE TABLE IF NOT EXISTS LoginCustomerRel (
    LOGIN_ID BIGINT NOT NULL,
    CUSTOMER_ID BIGINT NOT NULL REFERENCES CustomerInfo (CUSTOMER_ID) ON DELETE CASCADE,
    PRIMARY KEY (LOGIN_ID, CUSTOMER_ID)
);
