/*
 * Central catalog of compile-time constants: database collection names, document field keys and
 * stored field values, intent extra keys, request and result codes, preference file names and
 * keys, storage link pieces, and exact error message texts. Every value lives in one companion
 * object, so callers reference them as Constant.NAME. The numeric groups reuse small integers
 * independently, so a number is only meaningful together with the group it was read against.
 */
package com.soldenia.tesdopi.config

/**
 * Has no members of its own; instances carry nothing, and all use goes through the companion
 * object below.
 */
class Constant {

    /**
     * Every entry is a const val, so the compiler copies each value into the code that references
     * it; the values are also allowed in annotation arguments and as when branch labels.
     */
    companion object {

        /**
         * Payment flow tags take 1 to 3, the same numbers as the first-time flow tags below. A
         * value of 1 therefore means either buy-the-same or first-time diagnose, and only the code
         * reading it decides which.
         */
        const val FLOW_TAG_PAYMENT_BUY_THE_SAME = 1
        const val FLOW_TAG_PAYMENT_NORMAL = 2
        const val FLOW_TAG_PAYMENT_DEEP_LINK = 3

        /**
         * The competency and diagnostic flow tags run from 6 to 11 and continue after the learn
         * flow tag (5). Together with the first-time tags (1 to 4), the learning flow tags cover 1
         * to 11 with no repeats.
         */
        const val FLOW_TAG_COMPETENCY_RETAKE_WRONG_FLOW = 6
        const val FLOW_TAG_COMPETENCY_RETAKE_ALL_FLOW = 7
        const val FLOW_TAG_COMPETENCY_TEST_FLOW = 8
        const val FLOW_TAG_DIAGNOSTIC_RETAKE_WRONG_FLOW = 9
        const val FLOW_TAG_DIAGNOSTIC_RETAKE_ALL_FLOW = 10
        const val FLOW_TAG_DIAGNOSTIC_TEST_FLOW = 11
        const val FLOW_TAG_FIRST_TIME_DIAGNOSE = 1
        const val FLOW_TAG_FIRST_TIME_LEARN = 2
        const val FLOW_TAG_FIRST_TIME_RETAKE_COMPETENCY = 3
        const val FLOW_TAG_FIRST_TIME_RETAKE_DIAGNOSTIC = 4
        const val FLOW_TAG_LEARN_FLOW = 5


        /**
         * Layout tags form their own range, 1 to 4, and overlap the numbers used by both flow tag
         * groups.
         */
        const val LAYOUT_TAG_CALCULATE_SCORE = 1
        const val LAYOUT_TAG_GUIDE_ONE_BUTTON_ONE = 2
        const val LAYOUT_TAG_GUIDE_ONE_NORMAL = 3
        const val LAYOUT_TAG_GUIDE_TWO = 4

        /**
         * These are two-letter language codes in the ISO 639-1 style.
         */
        const val FIELD_EN = "en"
        const val FIELD_KM = "km"


        const val VIMEO_ACCESS_TOKEN = "YOUR_VIMEO_ACCESS_TOKEN"
        /**
         * Ends with a slash so that a video id can be appended directly to form a video path.
         */
        const val VIMEO_VIDEO_PREFIX = "/videos/"

        /**
         * These result values run from 3 to 5. None of them is 0, so a default or unset integer is
         * never mistaken for one of them.
         */
        const val RESULT_SUCCESSFUL = 3
        const val RESULT_NO_INTERNET = 4
        const val RESULT_ERROR = 5

        const val SCHOOL_ROLE_STUDENT = "student"
        const val SCHOOL_ROLE_EMPLOYEE = "employee"

        /**
         * Each value names a database collection. Changing a string points every reader and writer
         * at a different collection, and documents already stored under the old name are no longer
         * found.
         */
        const val COLLECTION_USERS = "users"
        const val COLLECTION_USER_DEVICES = "userDevices"
        const val COLLECTION_USER_LOGIN_LOGS = "userLoginLogs"
        const val COLLECTION_SCHOOLS = "schools"
        const val COLLECTION_USER_STUDENTS = "userStudents"
        const val COLLECTION_USER_STUDENT_OWNERS = "userStudentOwners"
        const val COLLECTION_STUDENT_CLASSROOMS = "studentClassrooms"
        const val COLLECTION_USER_COURSES = "userCourses"
        const val COLLECTION_USER_SECTIONS = "userSections"
        const val COLLECTION_USER_TEST_EXAMS = "userTestExams"
        const val COLLECTION_USER_TEST_QUESTIONS = "userTestQuestions"
        const val COLLECTION_USER_ACTIVITIES = "userActivities"
        const val COLLECTION_COURSES = "courses"
        const val COLLECTION_SECTIONS = "sections"
        const val COLLECTION_ACTIVITIES = "activities"
        const val COLLECTION_TEST_QUESTIONS = "testQuestions"
        const val COLLECTION_TEST_EXAMS = "testExams"
        const val COLLECTION_TEST_SEMESTERS = "testSemesters"
        const val COLLECTION_RESOURCES_LIBRARIES = "resLibraries"
        const val COLLECTION_PLANS = "plans"
        const val COLLECTION_USER_PLANS = "userPlans"
        const val COLLECTION_PAYMENT_ERROR_LOGS = "paymentErrorLogs"
        const val COLLECTION_NOTIFICATIONS_TOKENS = "notificationTokens"
        const val COLLECTION_USER_NOTIFICATIONS = "userNotifications"
        const val COLLECTION_NOTIFICATION_RELEASES = "notificationReleases"
        const val COLLECTION_APP_UPDATES = "appUpdates"
        const val COLLECTION_USER_TRACKS = "userTracks"
        const val COLLECTION_USER_HOMES = "userHomes"
        const val COLLECTION_USER_LEADERBOARDS = "userLeaderboards"
        const val COLLECTION_RESOURCES = "resources"
        const val COLLECTION_RECENT_COURSES = "recentCourses"
        const val COLLECTION_REVIEWS = "reviews"
        const val COLLECTION_REVIEWS_ACTIVITIES = "reviewActivities"
        const val COLLECTION_PREMIUM_OFFERS = "premiumOffers"
        const val COLLECTION_REPORT_PROBLEMS = "reportProblems"
        const val COLLECTION_LIBRARIES = "libraries"
        const val COLLECTION_CATEGORIES = "categories"
        const val COLLECTION_USER_REVIEWS = "userReviews"
        const val COLLECTION_SUBJECTS = "subjects"
        const val COLLECTION_LEVELS = "levels"
        const val COLLECTION_USER_REVIEW_ACTIVITIES = "userReviewActivities"
        const val COLLECTION_SUBJECT_DETAILS = "subjectDetails"
        const val COLLECTION_SCHOOL_ERROR_LOGS = "schoolErrorLogs"

        /**
         * Field values are compared by exact string, including case, so "REGULAR" and "Regular" do
         * not match.
         */
        const val PLAN_TYPE_FV_REGULAR = "REGULAR"
        const val PLAN_TYPE_FV_PROMOTION = "PROMOTION"
        const val PLAN_TYPE_FV_FREE_TRIAL = "FREE_TRIAL"

        const val QUESTION_TYPE_FV_MCQ = "MCQ"
        const val QUESTION_TYPE_FV_INPUT = "INPUT"
        const val QUESTION_TYPE_FV_LINK = "LINK"

        /**
         * Document field keys. Like the collection names, they must match stored documents
         * exactly, and renaming a value orphans existing data under the old key.
         */
        const val FIELD_ID = "id"
        const val FIELD_TYPE = "type"
        const val FIELD_TITLE = "title"
        const val FIELD_VIDEO = "video"
        const val FIELD_SUBTITLE = "subtitle"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_IMAGE = "image"
        const val FIELD_AVATAR = "avatar"
        const val FIELD_AVATAR_TYPE = "avatarType"
        const val FIELD_SCHOOL_ID = "schoolId"
        const val FIELD_USER_ID = "userId"
        const val FIELD_SCHOOL_NAME = "schoolName"
        const val FIELD_SCHOOL_ID_UI = "schoolIdUi"
        const val FIELD_PHONE_NUMBER = "phoneNumber"
        const val FIELD_FACEBOOK_ID = "facebookId"
        const val FIELD_APPLE_ID = "appleId"
        const val FIELD_ROLE = "role"
        const val FIELD_FIRST_NAME = "firstName"
        const val FIELD_LAST_NAME = "lastName"
        const val FIELD_BIRTH_DATE = "birthDate"
        const val FIELD_PLATFORM = "platform"
        const val FIELD_LAST_UPDATE = "lastUpdate"
        const val FIELD_DEVICE_ID = "deviceId"
        const val FIELD_DEVICE_MODEL = "deviceModel"
        const val FIELD_DEVICE_LANGUAGE = "deviceLanguage"
        const val FIELD_APP_VERSION_NAME = "appVersionName"
        const val FIELD_APP_VERSION_CODE = "appVersionCode"
        const val FIELD_OS_VERSION = "osVersion"
        const val FIELD_DEVICE_MANUFACTURER = "deviceManufacturer"
        const val FIELD_CHILDREN = "children"
        const val FIELD_GRADE = "grade"
        const val FIELD_CLASS_ID = "classId"
        const val FIELD_CLASS_NAME = "className"
        const val FIELD_ACADEMIC_YEAR = "academicYear"
        const val FIELD_PROGRAM_NAME = "programName"
        const val FIELD_STUDENT_UID = "studentUid"
        const val FIELD_COURSE_ID = "courseId"
        const val FIELD_USER_COURSE_ID = "userCourseId"
        const val FIELD_SECTION_ID = "sectionId"
        const val FIELD_CATEGORY_ID = "categoryId"
        const val FIELD_USER_SECTION_ID = "userSectionId"
        const val FIELD_RESOURCE_ID = "resourceId"
        const val FIELD_COLOR = "color"
        const val FIELD_CONTENT = "content"
        const val FIELD_PATH = "path"
        const val FIELD_PROGRAM_ID = "programId"
        const val FIELD_ACTIVITY_ID = "activityId"
        const val FIELD_ACTIVITY_TYPE = "activityType"
        const val FIELD_TOKEN = "token"
        /**
         * These two keys match the seconds and nanoseconds parts of a Firestore Timestamp.
         */
        const val FIELD_NANOSECONDS = "nanoseconds"
        const val FIELD_SECONDS = "seconds"
        const val FIELD_STATUS = "status"
        const val FIELD_ERROR_MESSAGE = "errorMessage"
        const val FIELD_CODE = "code"
        const val FIELD_MESSAGE = "message"
        const val FIELD_SELECT_OPTION = "selectOption"
        const val FIELD_SELECT_OPTION_INDEX = "selectOptionIndex"
        const val FIELD_IS_CORRECT = "isCorrect"
        const val FIELD_QUESTION_ID = "questionId"
        const val FIELD_TEST_EXAM_ID = "testExamId"
        const val FIELD_PAYWAY = "payway"
        const val FIELD_CREATED = "created"
        const val FIELD_PLAN_ID = "planId"
        const val FIELD_DATA = "data"
        const val FIELD_NAME_VALUE_PAIRS = "nameValuePairs"
        const val FIELD_AUTHORIZATION = "authorization"
        const val FIELD_CURRENCY_USD = "usd"
        const val FIELD_SUBJECT_ID = "subjectId"
        const val FIELD_SUBJECT = "subject"
        /**
         * The value is used exactly as spelled here. Any document written with it carries this
         * spelling, so the value and the stored data must stay identical.
         */
        const val FIELD_SERVER_URL = "severUrl"
        const val FIELD_RANK = "rank"
        const val FIELD_TOTAL_COIN = "totalCoin"
        const val FIELD_TOTAL_MASTERY = "totalMastery"
        const val FIELD_TOTAL_DIAGNOSE = "totalDiagnose"
        const val FIELD_COMPLETED_DIAGNOSE = "completedDiagnose"
        const val FIELD_COMPLETED_LEARN = "completedLearn"
        const val FIELD_COMPLETED_RESOURCE = "completedResource"
        const val FIELD_COMPLETED_REVIEW = "completedReview"
        const val FIELD_MONTH_UID = "monthUid"
        const val FIELD_STUDENT_NAME = "studentName"
        const val FIELD_SMS_CODE = "SMSCode"
        const val FIELD_IS_TRIAL = "isTrial"
        const val FIELD_INPUT_OPTION = "inputOption"
        const val FIELD_LEVEL_ID = "levelId"
        const val FIELD_PROGRAM_CODE = "programCode"
        const val FIELD_LEVEL_CODE = "levelCode"
        const val FIELD_TOPIC_ID = "topicId"
        const val FIELD_QUESTIONS = "questions"
        const val FIELD_QUESTION = "question"
        const val FIELD_ACTIVE_STUDENT_ID = "activeStudentId"
        const val FIELD_TEST_QUESTION_LIST= "questionList"
        const val FIELD_CATEGORY = "category"
        const val FIELD_DISCOUNT = "discount"
        const val FIELD_COMPETENCY_SCORE = "competencyScore"
        const val FIELD_BODY = "body"
        const val FIELD_QUESTION_TYPE = "questionType"
        const val FIELD_SOLUTION = "solution"
        const val FIELD_HINT = "hint"
        const val FIELD_IS_SELECT_OPTION = "isSelectOption"
        const val FIELD_SCORE = "score"
        const val FIELD_LAST_EXAM_ACTIVITY_ID = "lastExamActivityId"
        const val FIELD_LAST_DIAGNOSE_ACTIVITY_ID = "lastDiagnoseActivityId"
        const val FIELD_LAST_DIAGNOSE_SCORE = "lastDiagnoseScore"
        const val FIELD_LAST_COMPETENCY_SCORE = "lastCompetencyScore"
        const val FIELD_LAST_COMPETENCY_ACTIVITY_ID = "lastCompetencyActivityId"
        const val FIELD_LAST_LEARN_ACTIVITY_ID = "lastLearnActivityId"
        const val FIELD_LAST_RESOURCE_ACTIVITY_ID = "lastResourceActivityId"
        const val FIELD_LAST_REVIEW_ACTIVITY_ID = "lastReviewActivityId"
        const val FIELD_IS_PARENT_DONE = "isParentDone"
        const val FIELD_IS_DIAGNOSE_DONE = "isDiagnoseDone"
        const val FIELD_IS_COMPETENCY_DONE = "isCompetencyDone"
        const val FIELD_IS_LEARN_DONE = "isLearnDone"
        const val FIELD_IS_TEST_DONE = "isTestDone"
        const val FIELD_IS_PREMIUM = "isPremium"
        const val FIELD_IS_FREE = "isFree"
        const val FIELD_TEST_SCORE = "testScore"
        const val FIELD_DIAGNOSE_SCORE = "diagnoseScore"
        const val FIELD_MASTERY_SCORE = "masteryScore"
        const val FIELD_IS_CORRECT_OPTION = "isCorrectOption"
        const val FIELD_MATCH_OPTION_INDEX = "matchOptionIndex"
        const val FIELD_END_DATE = "endDate"
        const val FIELD_TEST_QUESTION_ID = "testQuestionId"
        const val FIELD_USER_STUDENT_ID = "userStudentId"
        const val FIELD_QUESTION_PROGRESS = "questionProgress"
        const val FIELD_ACTIVE_DATES = "activeDates"
        const val FIELD_IS_PARENT = "isParent"
        const val FIELD_STUDENT_STATUS = "studentStatus"
        const val FIELD_CLASS_STATUS = "classStatus"
        const val FIELD_HAS_SENT_SMS = "hasSentSMS"
        const val FIELD_ACTIVE_CLASS_ID = "activeClassId"
        const val FIELD_IS_QUESTION_DONE = "isQuestionDone"
        const val FIELD_IS_RETAKE = "isRetake"
        const val FIELD_TRANSLATE = "translate"
        const val FIELD_COIN = "coin"
        const val FIELD_SKU = "sku"
        const val FIELD_OPTIONS = "options"
        const val FIELD_REVIEW_ID = "reviewId"
        const val FIELD_IMAGE_TYPE = "imageType"
        const val FIELD_VERSION_COUNT = "versionCount"
        const val FIELD_VERSION = "version"
        const val FIELD_FEEDBACK = "feedback"

        /**
         * The screen and event codes here run from 3 to 9 and never share a value: popup 3,
         * payment success 4, splash 5, finish lesson 6, select answer 7, test result 8 and exam
         * start 9 (declared further down). This lets all seven be told apart in a single when.
         */
        const val SELECT_ANSWER = 7
        const val SHOW_TEST_RESULT = 8

        const val SPLASH_SCREEN = 5
        const val REGULAR_POPUP = 3
        const val FINISH_LESSON = 6

        const val PAYMENT_SUCCESS = 4

        /**
         * Android keeps a notification channel's user settings under its id. If this string is
         * used as a channel id, changing it creates a separate channel rather than renaming the
         * existing one.
         */
        const val CHANNEL_ID_GENERAL = "GENERAL_CHANNEL"

        /**
         * Home type and home feature values are plain uppercase strings. HOME_FEATURE_FV_DIAGNOSE
         * has the same text as the section and activity diagnose values below.
         */
        const val HOME_TYPE_FV_EXAMP = "EXAMP"
        const val HOME_TYPE_FV_COURSE = "COURSE"
        const val HOME_TYPE_FV_FEATURE = "FEATURE"
        const val HOME_TYPE_FV_RESOURCE = "RESOURCE"
        const val HOME_FEATURE_FV_DIAGNOSE = "DIAGNOSE"
        const val HOME_FEATURE_FV_EXAM = "EXAM"
        const val HOME_FEATURE_FV_REVIEW = "REVIEW"
        const val HOME_FEATURE_FV_ALL_COURSE = "ALL_COURSE"

        /**
         * The string itself is the lookup key, so changing it makes any previously saved value
         * unreachable.
         */
        const val APP_INFO_LATEST_SKIPPED_VERSION = "APP_INFO_LATEST_SKIPPED_VERSION"

        /**
         * STUDENT_STATUS_ACTIVE and CLASS_STATUS_ACTIVE are both "active", and the two inactive
         * values are both "inactive". A bare status string does not reveal which kind of status it
         * is, so it must be read from the matching field (student status or class status).
         */
        const val STUDENT_STATUS_ACTIVE = "active"
        const val STUDENT_STATUS_PAID = "paid"
        const val STUDENT_STATUS_UNPAID = "unpaid"
        const val STUDENT_STATUS_PARTIAL = "partial"
        const val STUDENT_STATUS_INACTIVE = "inactive"
        const val CLASS_STATUS_ACTIVE = "active"
        const val CLASS_STATUS_INACTIVE = "inactive"

        /**
         * These are fixed document identifiers and a code compared by exact text. They are not
         * generated at runtime, and they must match the records they refer to character for
         * character.
         */
        const val TESDOPI_SCHOOL_ID = "9NtXvfW6UsHeIu7ves3I"
        const val TESDOPI_PROGRAM_ID_DEFAULT = "99HiRsM8TBL39khxNzVs"
        const val TESDOPI_PROGRAM_CODE_DEFAULT = "TESDOPI"

        /**
         * SECTION_TYPE_FV_DIAGNOSE and ACTIVITY_TYPE_FV_DIAGNOSE are the same string, and so are
         * the two resource values. A value read from a document only tells section from activity
         * through the field it came from.
         */
        const val SECTION_TYPE_FV_LESSON = "LESSON"
        const val SECTION_TYPE_FV_DIAGNOSE = "DIAGNOSE"
        const val SECTION_TYPE_FV_RESOURCE = "RESOURCE"

        const val ACTIVITY_TYPE_FV_DIAGNOSE = "DIAGNOSE"
        const val ACTIVITY_TYPE_FV_COMPETENCY = "COMPETENCY"
        const val ACTIVITY_TYPE_FV_LEARN = "LEARN"
        const val ACTIVITY_TYPE_FV_RESOURCE = "RESOURCE"

        const val FV_ANDROID = "android"

        /**
         * The stored payment type contains a space, so trimming or replacing the space before a
         * comparison would stop it from matching.
         */
        const val PAYMENT_TYPE_FV_GOOGLE_PAY = "GOOGLE PAY"
        const val PAYMENT_FV_TRIAL_PLAN_ID = "SHtGEdWQ4jKNr7lvU4Im"

        /**
         * Intent extras are looked up by exact key string, so a sender and receiver agree only
         * when both use the same value. Some keys repeat the constant's name, while others carry
         * an INTENT_TAG_ prefix in the string itself.
         */
        const val INTENT_TAG_IS_REGISTER = "isRegister"
        const val INTENT_TAG_QUESTION_INDEX = "QUESTION_INDEX"
        const val INTENT_TAG_USER_COURSE_ID = "USER_COURSE_ID"
        const val INTENT_TAG_SECTION_ID = "SECTION_ID"
        const val INTENT_TAG_USER_COURSE_DATA = "USER_COURSE_DATA"
        const val INTENT_TAG_USER_SECTION_ID = "USER_SECTION_ID"
        const val INTENT_TAG_USER_SECTION = "USER_SECTION"
        const val INTENT_TAG_QUESTION_TYPE = "QUESTION_TYPE"
        const val INTENT_TAG_POSITION = "POSITION"
        const val INTENT_TAG_QUESTION = "QUESTION"
        const val INTENT_TAG_USER_QUESTION = "USER_QUESTION"
        const val INTENT_TAG_IS_FROM_SECTION = "IS_FROM_SECTION"
        const val INTENT_TAG_COURSE_ID = "COURSE_ID"
        const val INTENT_TAG_COLOR_COURSE = "COLOR_COURSE"
        const val INTENT_TAG_ICON_COURSE = "ICON_COURSE"
        const val INTENT_TAG_ICON_TYPE_COURSE = "ICON_TYPE_COURSE"
        const val INTENT_TAG_USER_TEST_EXAM_DATA = "USER_TEST_EXAM_DATA"
        const val INTENT_TAG_USER_REVIEW_DATA = "INTENT_TAG_USER_REVIEW_DATA"
        const val INTENT_TAG_HIDE_BUTTON_EXAM_CONTAIN = "INTENT_TAG_HIDE_BUTTON_EXAM_CONTAIN"
        const val INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE = "INTENT_TAG_USER_TEST_EXAM_IS_FROM_COURSE"
        const val INTENT_TAG_TEST_EXAM_LIB_ID = "INTENT_TAG_TEST_EXAM_LIB_ID"
        const val INTENT_TAG_PAYMENT_PLAN_ID = "PAYMENT_PLAN_ID"
        const val INTENT_TAG_PAYMENT_FLOW = "PAYMENT_FLOW"
        const val INTENT_TAG_RETAKE_TEST_MAP = "RETAKE_TEST_MAP"
        const val INTENT_TAG_USER_COINS = "USER_COINS"
        const val INTENT_TAG_FLOW_TYPE = "FLOW_TYPE"
        const val INTENT_TAG_NOTIFICATION_PATH = "NOTIFICATION_PATH"

        /**
         * The request codes 1 to 5 are distinct, so a single result callback can branch on them
         * without ambiguity.
         */
        const val REQUEST_QUESTION_INDEX: Int = 1
        const val REQUEST_FINISH_STATUS: Int = 2
        const val REQUEST_PAYMENT_METHOD: Int = 3
        const val REQUEST_SUCCESS_STATUS: Int = 4
        const val REQUEST_FIRST_PAYMENT: Int = 5

        /**
         * In Android, RESULT_OK is -1, RESULT_CANCELED is 0 and RESULT_FIRST_USER is 1. A result
         * code of 2 therefore cannot be mistaken for either built-in outcome.
         */
        const val RESULT_BACK_PRESSED: Int = 2

        /**
         * Answer markers 1 and 2 leave 0 free, so an unset integer is neither right nor wrong.
         */
        const val RIGHT_ANSWER = 1
        const val WRONG_ANSWER = 2

        /**
         * These are preference keys. As with the other keys, data saved under a value is found
         * only while that value stays unchanged.
         */
        const val USER_INFO_USER_TOTAL_COIN = "USER_INFO_USER_TOTAL_COIN"
        const val USER_INFO_USER_GRADE = "USER_INFO_USER_GRADE"
        const val USER_INFO_USER_PAYMENT_STATUS = "USER_INFO_USER_PAYMENT_STATUS"

        /**
         * Each directory already ends in %2F, the percent-encoded slash. A file name can be
         * appended directly, and the whole object path stays a single URL-encoded segment.
         */
        const val DIRECTORY_ICON = "icons%2F"
        const val DIRECTORY_IMAGE = "images%2F"
        const val DIRECTORY_LOGO = "logos%2F"
        const val DIRECTORY_NOTIFICATION = "notifications%2F"

        const val EXAM_START = 9

        /**
         * A Firebase Storage download link is built in this order: storage prefix, bucket name,
         * storage suffix, directory, file name, then media suffix. For example, DIRECTORY_ICON
         * followed by "a.png" gives the object segment icons%2Fa.png, and the media suffix ends
         * the link.
         */
        const val PATH_SUFFIX_MEDIA_TYPE = "?alt=media"
        const val FIREBASE_STORAGE_PREFIX = "https://firebasestorage.googleapis.com/v0/b/"
        const val FIREBASE_STORAGE_SUFFIX = "/o/"

        /**
         * These are names of separate preference files. Keys such as SETTING_LANGUAGE or the
         * FIRST_TIME_ flags are only found in the file they were written to.
         */
        const val SHARED_PREFERENCES_USER_INFO = "SP_USER_INFO"
        const val SHARED_PREFERENCES_APP_INFO = "SP_APP_INFO"
        const val SHARED_PREFERENCES_SETTING = "SP_SETTING"
        const val SHARED_PREFERENCES_FIRST_TIME = "SP_FIRST_TIME"

        const val SETTING_LANGUAGE = "SETTING_LANGUAGE"

        const val FIRST_TIME_ONBOARDING = "FIRST_TIME_ONBOARDING"

        /**
         * The stored key is the string, not the constant name. FIRST_TIME_FAVORITE saves under
         * "FIRST_TIME_FAVOURITE", and FIRST_TIME_DIAGNOSE under "FIRST_TIME_TAKE_DIAGNOSE".
         * Constants can be renamed freely, but changing these strings resets the saved flags.
         */
        const val FIRST_TIME_FAVORITE = "FIRST_TIME_FAVOURITE"
        const val FIRST_TIME_LEARN = "FIRST_TIME_LEARN"
        const val FIRST_TIME_DIAGNOSE = "FIRST_TIME_TAKE_DIAGNOSE"
        const val FIRST_TIME_EXAM = "FIRST_TIME_EXAM"
        const val FIRST_TIME_RETAKE_WRONG_QUESTION = "FIRST_TIME_RETAKE_WRONG_QUESTION"

        /**
         * Each value is a complete message text. A comparison against an exception message
         * succeeds only on an exact, character-for-character match, including punctuation and the
         * final period.
         */
        const val FACEBOOK_AUTH_ERROR_MISSING_PERMISSION = "Caught exception: (#200) Missing Permissions"

        const val FIREBASE_AUTH_ERROR_DEVICE_BLOCKED = "We have blocked all requests from this device due to unusual activity. Try again later."
        const val FIREBASE_AUTH_ERROR_SMS_CODE_INVALID = "The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user."
        const val FIREBASE_AUTH_ERROR_SMS_CODE_EXPIRED = "The sms code has expired. Please re-send the verification code to try again."
        const val FIREBASE_AUTH_ERROR_PHONE_AUTH = "An error occurred during authentication using the PhoneAuthCredential. Please retry authentication."
        const val FIREBASE_AUTH_ERROR_NO_INTERNET = "A network error (such as timeout, interrupted connection or unreachable host) has occurred."

        /**
         * The value ends at the id= query parameter, so an application id is appended directly
         * after it.
         */
        const val PLAY_STORE_PATH_PREFIX = "http://play.google.com/store/apps/details?id="

        /**
         * These are keys for saved player state. A value must be read back under the same key it
         * was written with.
         */
        const val VIDEO_ACTIVITY_STATE_PLAYER_FULLSCREEN = "playerFullscreen"
        const val VIDEO_ACTIVITY_STATE_RESUME_POSITION = "resumePosition"
        const val VIDEO_ACTIVITY_STATE_RESUME_WINDOW = "resumeWindow"

        /**
         * The school error type values are uppercase strings, separate from the other type groups
         * in this object.
         */
        const val SCHOOL_ERROR_TYPE_RESPONSE = "RESPONSE"
        const val SCHOOL_ERROR_TYPE_DATABASE = "DATABASE"
        const val SCHOOL_ERROR_TYPE_UNKNOWN = "UNKNOWN"
    }
}
