package com.htc.mobiledata.services;

/**
 * Error that is logged but not reported as the cause of a failed request.
 */
class DataErrorException extends Exception {

} //class DataErrorException
