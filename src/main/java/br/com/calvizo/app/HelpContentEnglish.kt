/*
 * Builds the English help text as an ordered list of HelpTopic sections, each holding HelpEntry
 * title and body pairs, for a caller to show and search. The topics function is the only entry
 * point and keeps no state, so every call rebuilds the whole list from its two flags. The
 * playEdition flag picks between two versions of a body at each purchase, update and payment
 * entry, and in the payment section it also decides whether two entries exist at all. The two plan
 * entries build part of their body by calling PlanBenefits and joining its text with fixed lines.
 */
package br.com.calvizo.app

/**
 * A singleton with no fields, so it can be called from any screen in any order. Content changes go
 * inside the single expression below, since that expression is the only place the topics are
 * defined.
 */
object HelpContentEnglish {

    /**
     * The list order is the display order, and the numbers in the topic titles are literal text
     * that must be kept in step by hand when a section is added or moved. Every if on playEdition
     * is evaluated eagerly while the list is built, so both editions share one structure with
     * differing strings. The Basic entry calls PlanBenefits.paragraph(false, true) and the Premium
     * entry calls PlanBenefits.paragraph(true, true) after availability(true), each joined with
     * newline characters, so the plan wording follows whatever those calls return. Section 9 uses
     * listOfNotNull rather than listOf so that entries can be left out by yielding null.
     */
    fun topics(administrator: Boolean, playEdition: Boolean): List<HelpTopic> = listOf(
        HelpTopic(
            "1. Getting started and navigation",
            listOf(
                HelpEntry(
                    "Notification bell",
                    "On Home, the bell next to Settings shows received notices. A red dot " +
                        "indicates unread messages. New notices play a brief sound when interface " +
                        "sound is on; Copilot speech has priority. Pause the signal to open the " +
                        "inbox. See Notifications and attachments to learn how to read messages " +
                        "and save files."
                ),
                HelpEntry(
                    "Prepare DriveMax",
                    "While parked: 1. Sign in or create an account and complete your profile. " +
                        "2. In Home → My work → My cost & goals, confirm your cost per KM. " +
                        "3. In Home → Signal → Bands & limits, review your criteria. 4. In Reading " +
                        "& access, allow the required permissions. 5. On Home, choose Uber or 99. " +
                        "6. Tap Start signal and open a complete offer from the selected platform. " +
                        "Recognition depends on the card's legibility and format."
                ),
                HelpEntry(
                    "Where to find each feature",
                    "The footer has four shortcuts: Home, Summary, Wallet and User. On Home, open Signal: Panel & theme, " +
                        "Card data, Bands & limits, Copilot & sounds, Reading & access and Destinations. My work " +
                        "contains Workday, My cost & goals, Private trip, Message, Navigation, VideoMAX and Reports. Reports " +
                        "brings together Financial, Workday, Receipts, My costs, Zones and the 30-day Agenda, with their " +
                        "filters and exports. Other tools contains Trip, Observed zones, Applications, Expenses & costs and " +
                        "Manual entry. In User, open My account, My subscription, Refer & earn, Preferences, Help &" +
                        " support or Manage session. The header Settings button remains a settings shortcut. Tapping the DriveMax " +
                        "logo opens the official website in your browser."
                ),
                HelpEntry(
                    "Open, collapse and go back",
                    "Menus and submenus start collapsed. Tap a group to open it and tap again " +
                        "to collapse it. On Home, Signal and My work sit side by side; " +
                        "destinations use two columns when there is room to read them. Groups " +
                        "are collapsed again when you return to a screen or leave the app. In " +
                        "Help, search filters topics and you open the result you want. Use Back to return to the " +
                        "previous step, and Save or Done to confirm changes; collapsing a group " +
                        "does not delete your data."
                ),
                HelpEntry(
                    "My destinations",
                    "In Home → Signal → Destinations, choose Desired or Undesired and save " +
                        "a neighborhood, city or address. City and state are " +
                        "optional to distinguish places. Desired places are highlighted in " +
                        "green; undesired places in red with a warning to assess the " +
                        "destination. The classification comes from your list; DriveMax does not " +
                        "independently determine whether an area is dangerous. The alert uses only the read destination, " +
                        "never the pickup. You can edit or remove saved " +
                        "places. Saving a destination does not accept rides or change the route " +
                        "in Uber or 99."
                ),
                HelpEntry(
                    "Start and pause the signal",
                    "On Home, green means reading is active; red means it is paused. Tap " +
                        "Start signal to begin and Pause signal to stop. Review the workday " +
                        "closing when prompted. In Dynamic mode, the light stays " +
                        "green while waiting for an offer, even when the card is hidden. This indicator is " +
                        "not the ride assessment. The small green dot in Trio indicates camera " +
                        "recording; also check the Android notification."
                ),
                HelpEntry(
                    "Passenger message",
                    "In Home → My work → Message, text is saved as you edit and stays until " +
                        "you change it. The six-line example appears only if no message has been " +
                        "set. Each newly recognized acceptance copies the saved text once per " +
                        "trip. Use Copy if you need it again, then open the Uber or 99 " +
                        "conversation, paste and review before sending. DriveMax does not send " +
                        "the message automatically."
                ),
                HelpEntry(
                    "Version and compatibility",
                    "Check the version on Home or in Reading diagnostics. DriveMax works on " +
                        "Android 8 or later. Reading cards from images requires Android 14 or " +
                        "later; older versions depend on text made available by Uber or 99."
                ),
                HelpEntry(
                    "Update the app",
                    if (playEdition) {
                        "If this edition was installed through Google Play, check for a DriveMax update in the store using " +
                            "the same account. If it is not shown yet, contact support. Do not uninstall the app to force an " +
                            "update."
                    } else {
                        "Follow the installation guide at helpdesk.example/drivemax/guias/instalacao-android.html. Download " +
                            "the complete file for the stated version " +
                            "and open it in your file manager. Android may ask you to allow " +
                            "that source. If updating fails, contact support with the displayed " +
                            "message. Preserve your data and do not uninstall the app before " +
                            "receiving guidance."
                    }
                ),
                HelpEntry(
                    "Use two phones",
                    "On Home, choose Uber on one phone and 99 on the other. Each device " +
                        "reads only the selected platform. Set permissions, appearance and " +
                        "criteria on each phone. History, videos and captures stay on the " +
                        "device where they were recorded."
                )
            )
        ),
        HelpTopic(
            "2. Registration, access and recovery",
            listOf(
                HelpEntry(
                    "Create an account and confirm your email",
                    "In User → My account, choose Create account. Enter " +
                        "your email, password and confirmation; an invitation is optional. Enter the " +
                        "emailed code and complete the driver and vehicle details. Wait for " +
                        "confirmation."
                ),
                HelpEntry(
                    "The code did not arrive",
                    "Check the email spelling, inbox and spam. If you request another code, " +
                        "use the one for the latest message and the correct operation. " +
                        "Registration and recovery codes have different purposes. If it still " +
                        "does not arrive, tell support your email, app version, approximate " +
                        "time and displayed message; never send the code or password."
                ),
                HelpEntry(
                    "Sign in and sign out",
                    "Sign in with your email and password. Use Sign out to end the session."
                ),
                HelpEntry(
                    "Forgot my password",
                    "Tap Forgot my password, enter your email and use the received code to " +
                        "create a new password. Then sign in again. Never share your password " +
                        "or code."
                ),
                HelpEntry(
                    "CPF already registered or email changed",
                    "If your CPF is already registered, contact support to verify your identity " +
                        "and update access. Do not use a different CPF to open a second account."
                ),
                HelpEntry(
                    "Photo and greeting",
                    "In your account, select the photo option and complete the upload. Check the " +
                        "result and the photo beside the greeting and first name. Remote photo " +
                        "storage is private. If it fails, report the error and check your " +
                        "connection; do not send personal documents as a test photo."
                ),
                HelpEntry(
                    "Welcome and security",
                    "Complete your profile and return to Home. On the welcome card, choose " +
                        "Configure my DriveMax, Discover Premium or Continue."
                )
            )
        ),
        HelpTopic(
            "3. Permissions and automatic reading",
            listOf(
                HelpEntry(
                    "Authorize reading",
                    "On Home, Set up the signal card lists missing permissions. Tap Allow signal " +
                        "card, choose DriveMax in Android and enable Display over other " +
                        "apps. Use Enable offer reading after reading the disclosure, and separately " +
                        "confirm image reading. Return and tap Start signal. The same options are " +
                        "in Home → Signal → Reading & access. Open Autopilot to check the " +
                        "connection. Android grants the permissions; moving between screens does " +
                        "not require granting them again. If Android shows reading enabled but DriveMax " +
                        "stays disconnected, manually switch its reader off and on in Accessibility. If " +
                        "it happens again, review background activity and automatic app " +
                        "cleanup."
                ),
                HelpEntry(
                    "Android restricted setting",
                    "If Accessibility is blocked, use Configure screen reading → App info. On " +
                        "Android 13 or later, look in the ⋮ menu for Allow restricted " +
                        "settings, if available and you trust the installed APK. Then enable " +
                        "DriveMax offer reading in Accessibility and return to the app. Names " +
                        "vary by manufacturer."
                ),
                HelpEntry(
                    "Battery and windows on POCO or Xiaomi",
                    "In phone settings, allow floating windows and background operation for " +
                        "DriveMax. Then test Fixed mode over Uber or 99. " +
                        "Review these permissions if the card does not appear."
                ),
                HelpEntry(
                    "Recognizing an offer",
                    "Keep the Uber or 99 card visible, including the fare and the " +
                        "distance and time for pickup and the trip. Incomplete cards remain " +
                        "without calculations until their data can be read."
                ),
                HelpEntry(
                    "Offers with I'm interested",
                    "I’m interested and Trip send a selection in Uber. Acceptance is counted " +
                        "after ride assignment is confirmed. Sending interest does not complete " +
                        "a trip."
                ),
                HelpEntry(
                    "Reading text or images",
                    "DriveMax reads the details available in an offer. On Android 14 or " +
                        "later, it can also read the card image with your permission. Some " +
                        "protected screens cannot be read. You remain responsible for accepting " +
                        "or declining the ride in Uber or 99."
                ),
                HelpEntry(
                    "Pause or resume analysis",
                    "Use Pause analysis in the notification or the analysis control in DriveMax " +
                        "to stop reading. When stopping analysis, check the Workday closing card and enter the " +
                        "final odometer reading and end time. The Uber or 99 choice opens over Home when the app " +
                        "starts and closes after selection. To switch later, use Home → Signal → Reading & access → Choose Uber or 99. " +
                        "The choice applies only to this device and does not end the Workday. " +
                        "To resume reading, check permissions and tap Start signal. " +
                        "Hiding only the panel is different from stopping analysis."
                )
            )
        ),
        HelpTopic(
            "4. Traffic-light card, models and appearance",
            listOf(
                HelpEntry(
                    "Fixed and Dynamic modes",
                    "Fixed keeps the panel visible while the analysis session is active, " +
                        "including when no valid offer exists. Dynamic shows it when identified offer data is available. There " +
                        "is no calculated profitability without confirmed data. In Home → Signal → " +
                        "Panel & theme → Signal display, check mode, position and the available display " +
                        "duration of 8 to 20 seconds."
                ),
                HelpEntry(
                    "Close, minimize and move the panel",
                    "A newly recognized offer places the calculation card at the safe top of the screen, " +
                        "making room for the offer. Afterwards, drag using the lights; the next " +
                        "offer can move it back to the top. The small × in Fixed mode " +
                        "switches to Dynamic and hides the panel without pausing analysis. In Trio, " +
                        "Close dismisses the current offer, switches to Dynamic and keeps analysis " +
                        "active for new offers. Minimize reduces the panel to a header; use its expand " +
                        "control to reopen it. To stop reading, use Pause signal. In Free touch, " +
                        "the data area lets you interact with the app underneath; close, minimize " +
                        "and drag controls remain available."
                ),
                HelpEntry(
                    "Choose a model",
                    "Open Home → Signal → Panel & theme → Signal model. Choose Panel, Strip, " +
                        "Tower, Original, Essential strip, Technical panel, Side column or Trio, " +
                        "then check Preview and adjustments. Each model keeps its own " +
                        "preferences. Original is available in Basic; other models require the access shown on " +
                        "screen."
                ),
                HelpEntry(
                    "Transparency, border and lettering",
                    "For the selected model, adjust transparency from 0% to 100%: 0% is opaque " +
                        "and higher values make the background more transparent. Also adjust the " +
                        "available border width, palette and font. Compact-model preferences are " +
                        "saved separately; check each model before use."
                ),
                HelpEntry(
                    "Metallic app theme",
                    "In User → Preferences → App theme, choose Original brushed green, " +
                        "Precision brushed blue, Sophistication brushed brown or Technology " +
                        "brushed light blue. Also check Light or Dark. The app theme is separate " +
                        "from each signal card's palette; changing appearance does not change calculations."
                ),
                HelpEntry(
                    "Adjust the lights",
                    "Open Home → Signal → Panel & theme → Preview and adjustments. For the " +
                        "selected model, adjust intensity, color and pulse rate using its available " +
                        "options. The light shows the offer assessment against your criteria. Missing " +
                        "data means no profitability result is available."
                ),
                HelpEntry(
                    "Fixed data and up to six metrics",
                    "In Home → Signal → Card data, open Overlay metrics " +
                        "and choose Complete, Custom or Summary from the same row. This selection applies to the card and Copilot " +
                        "reading. Depending on the model and access, up to six additional metrics are available without " +
                        "repeating fixed data. In Trio, T.TIME, T.KM, T.FARE and RATING show total time, " +
                        "total distance, total fare and passenger rating. Choose Trio's three central " +
                        "metrics separately; other model selections stay unchanged. Missing data has " +
                        "no calculated result. GOOD, REVIEW and POOR guide your assessment without " +
                        "accepting or declining a ride."
                ),
                HelpEntry(
                    "View pickup and destination",
                    "On the signal card, tap Addresses and review Pickup and Destination. " +
                        "Details depend on what was recognized in the current offer. If an " +
                        "address shown in Uber or 99 is missing, report the time to support and share diagnostics without exposing passenger names or addresses."
                ),
                HelpEntry(
                    "Cash and passenger information",
                    "Cash indication and passenger details depend on what the offer explicitly " +
                        "provides and the reader recognizes. No cash indication does not confirm " +
                        "a card or in-app payment. Do not infer the payment method solely from " +
                        "the R$ symbol."
                )
            )
        ),
        HelpTopic(
            "5. Cost per KM and calculations",
            listOf(
                HelpEntry(
                    "Enter your real cost per KM",
                    "In Home → My work → My cost & goals, check Cost in use. Choose Enter " +
                        "known cost or Calculate from my expenses, then confirm to apply it to " +
                        "new offers. The methods are not added together. Until cost is confirmed, " +
                        "cost and profit may be unavailable. Data stays on this phone and is " +
                        "separate for each account."
                ),
                HelpEntry(
                    "Blue check in Bands and limits",
                    "In Home → Signal → Bands & limits, fill in the values, review them " +
                        "and use Save or Confirm. The blue check indicates that confirmation has been saved; " +
                        "opening the screen or typing a value does not complete that step. Check " +
                        "the save result before leaving. These limits are your comparison criteria " +
                        "and do not guarantee profit."
                ),
                HelpEntry(
                    "Use the input rulers",
                    "For fields with a ruler, drag its control to choose a value from 0 to 100 or 0 to 5 according to the displayed scale. " +
                        "Passenger rating goes up to 5. The − and + buttons and pencil remain " +
                        "available for adjustment or typing. A saved value outside the scale is preserved " +
                        "until you change it; use typing when the field allows a larger value. " +
                        "Check (?) for guidance and confirm with Save or Done."
                ),
                HelpEntry(
                    "Work out your cost per KM",
                    "In Home → My work → My cost & goals → Calculate from my expenses, enter " +
                        "vehicle, expenses and workday details. Use (?) for input guidance and confirm your entries. " +
                        "Open Results and Cost breakdown to understand the amount. " +
                        "Cost and cash flow are different views of the same expenses and must not " +
                        "be added together. An optional expense not entered may appear as zero; " +
                        "required details still need to be completed. An entered known cost does not provide " +
                        "a detailed breakdown or fuel-use calculation."
                ),
                HelpEntry(
                    "My cost with a rented car",
                    "In My cost, choose Rented. Vehicle tax, insurance, licensing and depreciation are excluded " +
                        "from the driver's ownership costs in rental mode. Under Contract, enter the monthly rental " +
                        "and, only when billed separately, the extra-mileage charge for that month. This charge is " +
                        "optional: leaving it blank adds no charge, and the app does not estimate excess mileage, " +
                        "allowances or rates. Fuel or energy, other operating fixed costs, and maintenance and tires not " +
                        "included in the rental remain in the calculation. Mark included items to avoid counting them " +
                        "twice. Your owned or financed vehicle inputs are preserved when you return to those modes."
                ),
                HelpEntry(
                    "Card formulas",
                    "Total KM = pickup KM + trip KM. Total minutes = pickup minutes + trip " +
                        "minutes. R$/KM = gross ÷ total KM; R$/hour = gross × 60 ÷ total " +
                        "minutes; R$/min = gross ÷ total minutes. Cost = total KM × " +
                        "saved cost per KM. Calculated net = gross − cost. In Trio's " +
                        "footer, estimated fuel use in liters = total KM ÷ the vehicle's entered average consumption in km/L. Valid " +
                        "distance and consumption must be available; otherwise the estimate is not " +
                        "filled with a default value. This projection is not a measurement of " +
                        "fuel actually used. The small blue CA circle identifies an automatic " +
                        "calculation based on available data or details you entered. An entered " +
                        "final amount remains manual, even when it matches the suggestion. CA does " +
                        "not confirm acceptance, trip completion or receipt of funds."
                ),
                HelpEntry(
                    "Calculation example",
                    "Illustration: gross 20.00; pickup 2 KM and 5 min; trip 8 KM and 15 " +
                        "min; configured cost 0.80 per KM. Total: 10 KM and 20 min. Metrics: " +
                        "2.00 per KM, 60.00 per hour and 1.00 per minute. Calculated cost: 8.00. " +
                        "Calculated net: 12.00. These figures are not a real offer."
                ),
                HelpEntry(
                    "Green, yellow and red",
                    "Colors follow active criteria and the bands saved in Home → Signal → " +
                        "Bands & limits. Green indicates the ideal band; yellow calls for review; " +
                        "red means an active criterion is outside your limit. Also check minimum " +
                        "amounts, time and distance when enabled. Limits are your comparison criteria " +
                        "and do not guarantee profit. The final decision is yours."
                ),
                HelpEntry(
                    "Purple and included extras",
                    "Purple means incomplete data and does not assess profitability. The reader " +
                        "tries to confirm the fields without reusing the previous offer's " +
                        "calculation. An extra announced as included in the fare must not be added " +
                        "again. Missing distance or time is not inferred solely from the transport app's displayed R$/KM."
                ),
                HelpEntry(
                    "Calculated does not mean earned",
                    "Even with your cost per KM, the result is an offer projection. Empty return, " +
                        "route changes, extra time, tolls and unreported expenses can change " +
                        "the actual result. Accepting an offer does not confirm payment or completion."
                ),
                HelpEntry(
                    "Past costs in history",
                    "History preserves the confirmed cost when each trip was recorded. Changing " +
                        "today's cost per KM does not silently recalculate older trips. Records " +
                        "without confirmed cost are not treated as zero cost: gross remains visible, " +
                        "but total cost and net are unavailable. Zero is valid only when entered " +
                        "and confirmed as zero."
                )
            )
        ),
        HelpTopic(
            "6. Copilot, sound and volume",
            listOf(
                HelpEntry(
                    "Notices during a trip",
                    "Enable Phrases next to sound on Home or in Home → Signal → Copilot & " +
                        "sounds → During-trip notices → Trip phrases. With reading active, the " +
                        "first notice comes after ten minutes. Later notices keep at least ten " +
                        "minutes between dispatches, in random order: twenty phrases, time-based " +
                        "greetings, current time and available weather. They do not depend on " +
                        "acceptance or a trip start. Pausing, disabling or changing accounts " +
                        "stops speech and restarts the timer without a backlog. Each notice " +
                        "starts with Sir and half a second of silence. Offers have priority. " +
                        "Notices use the voice assigned to the Male profile. Technological " +
                        "tone adjusts that voice without installing another."
                ),
                HelpEntry(
                    "Weather by city",
                    "In Trip phrases, allow lookup, search and select your city, then use " +
                        "Preview weather now. The MET Norway forecast uses the confirmed city " +
                        "without tracking your position. Providers receive your connection IP " +
                        "and requested city or area, as described in the consent notice. The screen " +
                        "distinguishes cached forecasts, updates, missing city, failures and " +
                        "the provider interval, showing when another query is allowed. City " +
                        "search depends on the service available on Android. Without a valid " +
                        "forecast, weather is never invented or spoken. Assign a voice to the " +
                        "Male profile to hear it. Weather can be disabled independently."
                ),
                HelpEntry(
                    "Enable and preview voice",
                    "Open Home → Signal → Copilot & sounds → Car Voice Mode → Copilot voice. Style, voice and speed are set " +
                        "here. You can configure and preview speech while automatic Copilot reading is off. " +
                        "Speed applies to cards and phrases. Choose Objective, Partner or Tamo " +
                        "Junto. In the app, choose Male or Female, preview an installed voice " +
                        "and associate it with the profile. Adjust in Android is an optional button for opening the device " +
                        "voice settings; it does not replace a saved association. Your previous " +
                        "selection stays until you choose another. Use Preview to check; changes " +
                        "apply to the next offer without repeating one already announced. Test " +
                        "while parked with audible media volume."
                ),
                HelpEntry(
                    "Partner phrases",
                    "The source platform Uber or 99 is announced first. Then, before the card figures: green — Ótima corrida " +
                        "(Great ride); yellow — Você escolhe " +
                        "(Your choice); red — Deixa passar " +
                        "(Let it pass)."
                ),
                HelpEntry(
                    "Tamo Junto phrases",
                    "Before the card figures: green — Bora que é boa; yellow — Se pá vai nessa; red — Deixa quieto, muito ruim. These approved " +
                        "Portuguese style phrases guide comparison; the copilot does not accept or " +
                        "decline the trip."
                ),
                HelpEntry(
                    "Which figures are spoken",
                    "Reading follows exactly the chosen mode and metrics: Complete reads up to six available non-fixed metrics; " +
                        "Custom reads the saved selection; Summary reads the summary selection. Data " +
                        "already fixed in the model is not repeated. Missing data is omitted; cost " +
                        "and net require configured cost. The configured jingle finishes before " +
                        "speech, without overlap. Whole amounts do not include zero-zero. Style changes " +
                        "the introduction; voice choice changes who speaks, without changing calculations."
                ),
                HelpEntry(
                    "Phone volume and Bluetooth",
                    "Copilot uses the phone’s media volume. Check that sound is " +
                        "enabled and Bluetooth output is connected. In Home → Signal → " +
                        "Copilot & sounds → Car Voice Mode → Copilot voice, use Preview to " +
                        "test."
                ),
                HelpEntry(
                    "Jingles and repeated offers",
                    "In Home → Signal → Copilot & sounds, configure green and red sounds " +
                        "separately. A newly recognized offer triggers the notice; the same offer " +
                        "should not be announced as a different ride. If unwanted repetition " +
                        "occurs, send support the diagnostics and app version."
                )
            )
        ),
        HelpTopic(
            "7. Summary, Wallet and Your trip",
            listOf(
                HelpEntry(
                    "Summary by day, month or year",
                    "Open Summary and choose Day, Month or Year and the reference date. All apps shows the general " +
                        "Workday; filtering Uber, 99 or Private filters receipts without allocating " +
                        "shared distance or hours. Positive numbers are green, negative numbers red; " +
                        "zero and unavailable values are neutral. Tap (?) beside a metric to see its formula, " +
                        "the values used and missing sources. Help stays open until Close or Back. Missing " +
                        "costs do not become zero. Wallet contains one list of rides, " +
                        "with offered and received values separated."
                ),
                HelpEntry(
                    "Start and end the Workday",
                    "Open Home → My work → Workday. On the first analysis activation of the day, check the Workday card " +
                        "and enter the initial odometer reading and start time. When stopping analysis, check the final " +
                        "reading and end time on the closing card. When restarting after closing, the Start workday card " +
                        "reappears with the last saved odometer reading and current time. Confirm to record the new operation. For " +
                        "a continuation, dismiss the card: reading starts using the existing workday. Each opening and closing " +
                        "is recorded separately. Total workday groups the day into one card: the last final " +
                        "odometer minus the first initial reading, and the last end time minus the first start " +
                        "time, including gaps. Recorded operation costs are preserved. Open Learn more " +
                        "· correct daily work periods to edit individual records. Weekly and monthly " +
                        "reports sum daily totals. After saving a closing, another closing is " +
                        "requested only while an operation is in progress. Switching between Uber and 99 keeps the same " +
                        "Workday; do not record another start just because you switch platforms."
                ),
                HelpEntry(
                    "Correct Workday readings and times",
                    "In Home → My work → Workday, tap Edit km and times to update the initial reading, final " +
                        "reading, start time or end time. Enter only date/time digits; separators appear " +
                        "automatically in DD/MM/YYYY HH:MM format. The start is filled when starting and the " +
                        "end when closing; you can edit both. Stop the signal before correcting the end time " +
                        "of an active Workday. Review the new details and tap Save correction." +
                        " Corrections preserve the previous values for reference; you do not need to erase " +
                        "the Workday and start again. You enter these details yourself; they are not " +
                        "automatic vehicle measurements."
                ),
                HelpEntry(
                    "Add a ride",
                    "In Wallet, select one or more rides and open Actions → Record " +
                        "receipt. Enter the amount actually received, check the receipt date and confirm " +
                        "the completed rides. The offer amount does not fill the received amount. " +
                        "A previously received ride is not recorded twice. Withdraw receipt removes only " +
                        "its income from totals while preserving the offer and image. In Home → My " +
                        "work → Other tools, Manual entry remains available for a ride without " +
                        "a matching recorded offer."
                ),
                HelpEntry(
                    "Offered, accepted, declined and completed",
                    "Each linked offer appears once in Wallet. Accepted means acceptance " +
                        "recognized or confirmed by the driver. Automatic reading records an event " +
                        "only with evidence of acceptance, refusal, expiry or cancellation linked to the " +
                        "offer. Disappearance or replacement of a card does not confirm an outcome. " +
                        "In Uber, I am interested may be only a selection " +
                        "without assignment. Declined, expired and cancelled have their own statuses. One " +
                        "ride may have acceptance followed by cancellation; do not add those " +
                        "events as different rides. No confirmed decision does not automatically mean " +
                        "declined. Received requires amount, date and confirmation separate from acceptance."
                ),
                HelpEntry(
                    "Daily report",
                    "In Summary, Day brings together confirmed receipts and the recorded Workday results. Offered " +
                        "amounts and acceptance do not prove receipt. Cost uses the rate per km saved " +
                        "in each operation; a missing input keeps the metric unavailable. In Wallet, " +
                        "review each ride and use Report to export the same values as the current " +
                        "view."
                ),
                HelpEntry(
                    "Choose a day, week or month",
                    "In Wallet, choose Day, Week or Month and the reference date. App and Status filter the single list. The financial summary keeps the whole period. To print or save " +
                        "selected rides only, select them and open the lateral menu. Offered shows the " +
                        "original card; Received uses only confirmed receipts in the period. Recording " +
                        "a receipt requires the actual amount and date. Withdraw receipt corrects a mistake while " +
                        "retaining the offer and image. Delete also removes the " +
                        "corresponding ride from totals after confirmation. Private rides keep " +
                        "their own management flow. Events older than 30 days may be incomplete; " +
                        "event retention does not delete financial entries. Missing costs or " +
                        "confirmed dates are not filled with zero. Undated records stay separate. " +
                        "Period and selection reports can be printed or saved as PDF, CSV or an Excel " +
                        "workbook, according to your access."
                ),
                HelpEntry(
                    "Enlarge Workday and result",
                    "Open Summary to choose Day, Month or Year. In Wallet, See full summary also shows the " +
                        "Workday results. Tap (?) beside a metric to see the explanation, " +
                        "formula and values used. Help stays open until Close or Back. Positive " +
                        "numbers are green, negative numbers red; zero and missing values are neutral. Viewing " +
                        "these items does not change records."
                ),
                HelpEntry(
                    "Understand the Workday result",
                    "Daily time runs from the first start to the last end, including gaps. Distance is the difference between the first initial odometer and last final reading. Weekly and monthly reports add daily totals. Revenue includes completed rides; cost adds each operation distance multiplied by its saved cost/km, without charging gaps or counting ride costs twice. Net = revenue − cost. An open work period or missing cost can make the result partial or unavailable; missing does not mean zero."
                ),
                HelpEntry(
                    "Plan a private trip",
                    "In Home → My work → Your Trip, tap Schedule trip. Use one record through Quote → Approve → Plan → Schedule. In Quote, enter the trip, customer, total distance, duration, price per km and tolls and extras. In Approve, enter the agreed total and request an advance of at least 30%; enter the amount actually received and confirm only after checking it. Requesting the advance does not record a receipt. In Plan, check passenger distance, pickup, return and duration. In Schedule, choose the date and time and confirm; keep Show this appointment on Home selected to display it on the home screen. View receipts combines confirmed installments and the balance. Advances and partial settlements do not complete the trip. If the total was paid in advance, explicitly confirm that the trip was completed without recording more money. Wallet remains in the bottom bar. Use the movable agenda menu to print documents. Costs and profit are excluded from the customer document."
                ),
                HelpEntry(
                    "Preview, receipt and sharing",
                    "Open Quote to review the document and enter or edit the customer and driver. For Receipt, confirm payment only after receiving the amount; this is your declaration, without automatic bank verification. From the preview, use sharing and choose WhatsApp or another app. Check the recipient and send it yourself. Issuing or sharing a document does not automatically record income."
                ),
                HelpEntry(
                    "Receipt and local entry",
                    "After confirming receipt of payment, use Post to Finances if you want to record the trip and fill in the requested details. This is separate from issuing a receipt and should be done only once. Records stay separate for each account on this phone; export those you want to keep."
                ),
                HelpEntry(
                    "Trip",
                    "Open Home → My work. Under Other tools, open Trip. " +
                        "Accepted, In trip and Completed stages require visible controls " +
                        "for the same trip in the transport app. Map motion, switching apps, a " +
                        "card disappearing or elapsed time do not confirm a stage. Without " +
                        "sufficient evidence, the stage remains unconfirmed. Completion and " +
                        "cancellation stop reminders for that trip. When phrases are enabled, " +
                        "a confirmed completion may produce one notice to review Wallet, without " +
                        "waiting behind an offer. Completion does not post income: use Review in " +
                        "Wallet and enter the amount actually received."
                ),
                HelpEntry(
                    "Observed zones",
                    "Open Home → My work. Under Other tools, open Observed zones. " +
                        "Recording is off by default and requires its own consent. The open GPS " +
                        "may provide a recent position to group verified offers into approximate " +
                        "areas. An offer without a recent accurate location is excluded. This is the " +
                        "phone's position when reading the offer, not proof of pickup or " +
                        "destination addresses. The map shows only this phone's samples and " +
                        "offered values, not receipts, total demand or guaranteed earnings. You " +
                        "can turn recording off and erase only zone samples on this screen; " +
                        "Wallet and Workday remain unchanged. There is no continuous " +
                        "tracking and no offer or position upload to an AI."
                ),
                HelpEntry(
                    "GPS and external route",
                    "In Home → My work → Navigation, choose Google Maps, Waze or Always ask, " +
                        "then use Plan route. To calculate a trip, enter its " +
                        "distance, time and tolls in DriveMax. Review the route in your chosen " +
                        "navigation app."
                )
            )
        ),
        HelpTopic(
            "8. Plans, 30-day trial and referrals",
            listOf(
                HelpEntry(
                    "Free Basic",
                    "Basic is free and has no expiration date.\n" +
                        PlanBenefits.paragraph(false, true) +
                        "\nPermissions, compatibility and service availability are still required."
                ),
                HelpEntry(
                    "What Premium includes",
                    PlanBenefits.availability(true) + "\n" +
                        PlanBenefits.paragraph(true, true) +
                        "\nBuying a plan does not automatically grant Android permissions."
                ),
                HelpEntry(
                    "30 free days",
                    "Complete registration, confirmation and CPF eligibility for a 30-day Premium " +
                        "trial, once per eligible CPF, with or without a referral. Afterwards " +
                        "you continue on free Basic unless another benefit or purchased period " +
                        "remains valid. The trial ending does not authorize an automatic charge."
                ),
                HelpEntry(
                    "Validity and extensions",
                    if (playEdition) {
                        "On Home, a small gold Premium badge with a star appears below the logo; DR " +
                            "indicates days remaining. In User → My subscription, check the end date. If trial " +
                            "days or a Mercado Pago purchase are still active, wait for that period to end before " +
                            "buying through Google Play. Check the store's stated validity."
                    } else {
                        "On Home, a small gold Premium badge with a star appears below the logo; DR " +
                            "indicates days remaining. In User → My subscription, check the end date. " +
                            "To extend access, choose another period and confirm the new purchase. The purchased " +
                            "period is added to access that is still valid."
                    }
                ),
                HelpEntry(
                    "Where to purchase or check access",
                    if (playEdition) {
                        "In User → My subscription, choose a period and check the price shown by Google Play. The screen " +
                            "says whether purchasing is available. A purchase only happens after you confirm it in the store."
                    } else {
                        "In User → My subscription, choose a period, check the total price and continue to payment. " +
                            "Purchase takes place in the app; the website does not sell subscriptions."
                    }
                ),
                HelpEntry(
                    "Prices and periods",
                    if (playEdition) {
                        "Check the price and period shown by Google Play before confirming. This is a one-off purchase " +
                            "without automatic renewal."
                    } else {
                        "In My subscription, open Payments and choose 1, 6 or 12 months. Check the total before paying. " +
                            "This is a one-off purchase without automatic renewal."
                    }
                ),
                HelpEntry(
                    "Refer a friend",
                    "In User → Refer & earn, generate an invitation and share it with your " +
                        "friend. They enter the code during registration or in Subscriptions, " +
                        "confirm their email and complete their profile with an eligible CPF. " +
                        "Check the bonus and validity in your subscription."
                ),
                HelpEntry(
                    "Bonus limits",
                    "Up to 12 invitations can be available at once. Each code is used " +
                        "once; using it frees a slot to generate another. A validated referral " +
                        "adds 30 days to the referrer, with a notice on Home. The referred person " +
                        "keeps the original 30-day trial per CPF, without receiving a second trial. The limit is 12 bonuses, equivalent to 360 days, " +
                        "in 365 days. Each referred CPF counts once."
                )
            )
        ),
        HelpTopic(
            "9. Payment, confirmation and cancellation",
            listOfNotNull(HelpEntry(
                    "Checkout browser",
                    if (playEdition) {
                        "When available, the purchase is presented by Google Play. Check the " +
                            "price and conditions before confirming."
                    } else {
                        "When payment is available, checkout opens in an enabled browser on your phone. If prompted, select " +
                            "one of the browsers offered. No specific browser brand is required. If " +
                            "none is enabled, enable one and resume the same order in My payments."
                    }
                ),
                HelpEntry(
                    "View a previous payment",
                    if (playEdition) {
                        "In My subscription, view your Google Play purchases and Premium validity. Use Refresh to check " +
                            "their status and Restore to verify purchases linked to your store account."
                    } else {
                        "Open My payment or My payments and tap View payment. The " +
                            "record shows the amount, status, paid and refunded amounts and available " +
                            "plan dates. Viewing it does not start another charge. Use Refresh payment for the latest information."
                    }
                ),
                HelpEntry(
                    "Payment channel",
                    if (playEdition) {
                        "Available purchases in this edition use Google Play. The screen indicates whether purchasing " +
                            "is enabled. If access does not match your purchase, check your purchases " +
                            "and contact support."
                    } else {
                        "Check purchase availability in User → My subscription. " +
                            "In Payments, choose 1, 6 or 12 months. Then choose Mercado Pago, " +
                            "using the methods it offers, or Pix transfer, with receipt " +
                            "verification. Both are one-time payments without automatic renewal. " +
                            "The website does not sell subscriptions."
                    }
                ),
                HelpEntry(
                    "Checkout step by step",
                    if (playEdition) {
                        "1. In Plans and subscriptions, choose the period. 2. Check the price. " +
                            "3. Tap Pay with Google Play when available. 4. Review and confirm " +
                            "in the store. 5. Return to My subscription and check access. " +
                            "Use Refresh or Restore if needed. Support does not ask for bank passwords " +
                            "or codes."
                    } else {
                        "1. In User → My subscription, check whether purchasing is available and open Payments. " +
                            "2. Choose 1, 6 or 12 months and check the total. 3. When enabled, " +
                            "tap Pay with Mercado Pago and confirm the plan. " +
                            "4. At the checkout hosted by Mercado Pago, use one of the methods actually " +
                            "offered for that order and check the details before confirming. Your " +
                            "bank may request a security check. 5. When finished, return manually to " +
                            "DriveMax and check My payment in My subscription. Opening or returning " +
                            "from checkout does not itself confirm payment or enable Premium."
                    }
                ),
                HelpEntry(
                    "Avoid duplicate orders or payments",
                    if (playEdition) {
                        "If the purchase already appears in Google Play, use Refresh or Restore before " +
                            "trying another purchase. Check that you are using the same DriveMax and store accounts " +
                            "used for the purchase. If access does not update, contact support without paying again."
                    } else {
                        "If the connection fails, resume the existing order before trying another purchase. " +
                            "Use Resume payment or Open payment in the list when available. " +
                            "If the provider already approved payment, do not pay again to try to " +
                            "unlock access; refresh the order and contact support."
                    }
                ),
                HelpEntry(
                    "New checkouts unavailable",
                    if (playEdition) {
                        "In My subscription, tap Refresh. Check the Google Play account and the end date of other " +
                            "active benefits. If you already purchased, use Restore before trying another purchase."
                    } else {
                        "Refresh My subscription and check your connection. If an order already exists, check it in " +
                            "My payments before trying another. An attempt never submitted for " +
                            "payment may expire after 15 minutes. Expiry of that access does not " +
                            "cancel an issued Pix or erase a confirmed payment. If the status remains " +
                            "pending or you have paid, refresh the order or contact support without " +
                            "paying again."
                    }
                ),
                HelpEntry(
                    "Waiting, declined or under review",
                    if (playEdition) {
                        "A pending purchase enables Premium only after confirmation. Wait for the store decision if " +
                            "a review is required. Check the payment methods offered by Google Play."
                    } else {
                        "Waiting means completed payment is not confirmed. Under review means waiting for the provider's " +
                            "decision. Declined does not grant access. PIX and cards depend on " +
                            "what the checkout actually offers; do not make transfers outside the order " +
                            "to try to unlock it."
                    }
                ),
                if (playEdition) {
                    // In the store edition this branch yields null, and the surrounding
                    // listOfNotNull drops it, so the transfer-and-receipt entry is simply absent
                    // instead of showing as empty. For example, section 9 has 13 entries when
                    // playEdition is false and 11 when it is true, because this branch and the one
                    // below both drop out.
                    null
                } else {
                    // Built only when playEdition is false, where purchases go through the in-app
                    // checkout and manual transfer path described in the other non-store branches.
                    // Its text refers to the 1, 6 or 12-month plans that the Payments entries also
                    // list, so a change to the periods offered needs matching edits in several
                    // entries.
                    HelpEntry(
                        "Pix transfer: QR and receipt",
                        "After choosing a 1, 6 or 12-month plan in Payments, open " +
                            "Pix transfer and check the amount. Check the beneficiary " +
                            "and amount in the QR code or Pix copy-and-paste code before paying " +
                            "through your bank. Email support@helpdesk.example, include your " +
                            "name and CPF and attach the payment receipt. Opening the email app " +
                            "is not proof of sending or delivery; check the attachment and send " +
                            "it yourself. Activation is manual, within 12 hours after " +
                            "payment is verified. While waiting for verification, do not send " +
                            "another Pix for the same order."
                    )
                },
                if (playEdition) {
                    // The same null-and-filter pattern as the entry above: the store edition gets
                    // no checkout-login entry, because its purchases are described as confirmed
                    // inside the store.
                    null
                } else {
                    // Present only when playEdition is false. It sits after the transfer entry and
                    // before the confirmation entry, so in that edition the guidance runs from
                    // paying, through checkout problems, to checking access.
                    HelpEntry(
                        "Checkout requested login",
                        "A Mercado Pago account is not mandatory. Look for the option to pay without an account or as a " +
                            "guest when offered. Signing in to a Mercado Pago account is optional. " +
                            "If you cannot find a way to continue without an account, return to " +
                            "DriveMax and contact support before continuing; provide the order and " +
                            "message without sending a password, authentication code or complete " +
                            "card details. Do not create repeated orders."
                    )
                },
                HelpEntry(
                    "Confirmed payment and Premium",
                    if (playEdition) {
                        "Validity is confirmed by Google Play. Check Premium and the end date in My subscription. " +
                            "Use Refresh or Restore if needed."
                    } else {
                        "After payment confirmation, check Premium and the end date in My subscription. " +
                            "If access is still valid, the new period starts after it."
                    }
                ),
                HelpEntry(
                    "Refund and access refresh",
                    "Request a refund from support and track the response. After a confirmed " +
                        "refund, check My subscription. Other valid periods or bonuses may keep Premium active."
                ),
                HelpEntry(
                    "I paid but access did not change",
                    if (playEdition) {
                        "In My subscription, use Refresh or Restore. Check the DriveMax " +
                            "and Google Play accounts used for the purchase. If access does not change, " +
                            "contact support with the purchase reference; do not pay again. Do not send " +
                            "passwords, complete card details or codes."
                    } else {
                        "Return to My subscription, tap Refresh payments and check " +
                            "the same account used for the purchase. If payment is approved but " +
                            "access has not updated, give support the order ID, amount, time and " +
                            "displayed message. Do not send a full card number, security code, password " +
                            "or authentication code. Wait for verification before paying again."
                    }
                ),
                HelpEntry(
                    "Renewal, cancellation and refund",
                    "The current purchase is one-off, with no automatic renewal. Not purchasing " +
                        "another period does not create another charge. In My account, at " +
                        "the bottom below Delete my account, tap Cancellation " +
                        "to open the guidance card. To request cancellation, withdrawal or " +
                        "refund review, contact support@helpdesk.example and identify the " +
                        "order. A request is not refund confirmation. Account deletion, cancellation " +
                        "and refund are separate processes; legal rights remain protected."
                )
            )
        ),
        HelpTopic(
            "10. Camera, videos and captures",
            listOf(
                HelpEntry(
                    "Start and stop the camera",
                    "In Home → My work → VideoMAX, check Premium access and allow the " +
                        "camera. Microphone is optional and requires separate permission. Start recording " +
                        "yourself and use Stop when needed. The small green dot on " +
                        "the signal card indicates active recording; also check the Android notification."
                ),
                HelpEntry(
                    "Loop recording",
                    "Select a 5, 10, 15, 30 or 60-minute window. The loop replaces older " +
                        "files to keep the selected window; it does not guarantee a single " +
                        "file of that duration. Copy any video you want to preserve outside the loop. Low space, permission loss, camera failure or Android termination can interrupt recording."
                ),
                HelpEntry(
                    "Where videos are stored",
                    "Videos remain on the phone in VideoMAX when public saving completes. If the system prevents publication, a copy may remain in the app's local area. Check the displayed status and locate the file before clearing data or uninstalling. This feature does not automatically upload or back up to the cloud."
                ),
                HelpEntry(
                    "Download videos to keep",
                    "In Home → My work → VideoMAX → Videos on this phone, use Download video to choose a destination for one file. For several files, select them or use Select all and tap Download selected; choose a folder allowed by Android. Check the operation result and open the copies at the chosen destination before deleting originals. Downloading does not upload files to the cloud."
                ),
                HelpEntry(
                    "Delete account videos",
                    "Use Delete video, Delete selected or Delete all videos in this account and check the count before confirming. Deletion removes the original in DriveMax and its linked VideoMAX copy; copies downloaded to other destinations remain. Segments still being recorded or saved are preserved. If an operation fails, check the message, refresh the list and retry only the remaining files. Deletion cannot be undone."
                ),
                HelpEntry(
                    "Save offer cards",
                    "In Home → Signal → Reading & access, separately enable Save cards " +
                        "on phone and confirm the notice. Automatic capture requires Android 14 or " +
                        "later and recognition of the offer image. The destination is " +
                        "Pictures/DriveMax/Capturas. Text-only reading does not create an " +
                        "image. Disabling new saves does not erase existing files."
                ),
                HelpEntry(
                    "Passenger and file care",
                    "Captures and videos may contain other people's addresses, images and voices. " +
                        "Use them only for a legitimate purpose and do not share unnecessary " +
                        "data. Terms or Premium authorization does not authorize covert recording. " +
                        "Manage your files on the phone and separately preserve anything you need " +
                        "to keep."
                )
            )
        ),
        HelpTopic(
            "11. Privacy, deletion and documents",
            listOf(
                HelpEntry(
                    "Read the terms",
                    "In User → My account → Terms and privacy, read the documents. To complete " +
                        "registration, confirm acceptance of the Terms of Use and acknowledgement " +
                        "of the Privacy Policy."
                ),
                HelpEntry(
                    "Delete my account",
                    "In User → My account → Delete my account, read the notice and confirm " +
                        "your identity. Wait for deletion confirmation. Uninstalling does not " +
                        "delete your account or request a refund. First save any files you want to keep."
                ),
                HelpEntry(
                    "Retention and rights",
                    "To access or correct your data or request deletion, use My account or " +
                        "support@helpdesk.example. Check the retention periods and exceptions in " +
                        "the Privacy and Retention Policy presented in the app. Financial records, " +
                        "receipts and protected benefit identification receive specific treatment. Support verifies the account holder’s identity before handling data requests."
                ),
                HelpEntry(
                    "Account, device and external services",
                    "History, criteria, videos and captures stay on the phone. Read the " +
                        "Privacy Policy to learn how your data is handled and which services " +
                        "support DriveMax."
                )
            )
        ),
        HelpTopic(
            "12. Troubleshooting and support",
            listOf(
                HelpEntry(
                    "Traffic-light card does not appear",
                    "1. On Home, check the permissions notice and use Allow signal card if " +
                        "shown. 2. Confirm analysis is on and select Fixed in Home → " +
                        "Signal → Panel & theme → Signal display. 3. Check overlay and background operation permissions. 4. Open the transport app. If the panel " +
                        "appears in DriveMax but disappears only over another app, report that " +
                        "difference. Some windows can prevent overlays; display over every window " +
                        "is not guaranteed."
                ),
                HelpEntry(
                    "Card appears but does not calculate",
                    "Check reading permissions and whether the offer clearly shows fare, " +
                        "distance and time. In Dynamic mode, the panel appears when a complete " +
                        "offer is identified. Image reading requires Android 14 or " +
                        "later. If the issue continues, share diagnostics with support."
                ),
                HelpEntry(
                    "Copy reading diagnostics",
                    "After a failure, open Home → Signal → Reading & access → Autopilot → " +
                        "Reading diagnostics. Tap Copy or Share diagnostics " +
                        "and send it to support, describing what happened. The report " +
                        "includes no prices, addresses, images, passwords or account data."
                ),
                HelpEntry(
                    "Reading allowed but disconnected",
                    "When returning to DriveMax, allow a few seconds for the reader to " +
                        "connect. Pausing the signal or closing a screen does not revoke " +
                        "Android reading permission. If the connection does not return, open " +
                        "Reading diagnostics. Only if it still reports a " +
                        "disconnected service, check Accessibility and switch the " +
                        "DriveMax reader off and on. If the problem returns " +
                        "after inactivity, review background operation and app cleaning " +
                        "on the phone and send diagnostics to support."
                ),
                HelpEntry(
                    "Offers missing from totals",
                    "Check the same account, date and status in Wallet. Without " +
                        "confirmed decision is separate from Accepted and " +
                        "Declined. Use Actions → Record only if the ride actually took " +
                        "place; this changes totals. After a failure, reopen " +
                        "Reading diagnostics and report the platform, " +
                        "approximate time and what appeared. You do not need to accept a ride " +
                        "to test the reader."
                ),
                HelpEntry(
                    "App not installed",
                    "Check the exact message, APK name and version, whether the download " +
                        "finished, free storage and any existing installation. A signature " +
                        "difference or Android restriction can prevent updating. Report the " +
                        "error to support before removing the app; do not erase data without " +
                        "preserving records."
                ),
                HelpEntry(
                    "No sound or very dim light",
                    "For sound, check module access, enabled alerts, media volume, Bluetooth " +
                        "output and offline voice. For lights, open Home → Signal → " +
                        "Panel & theme → Preview and adjustments and check intensity, pulse and " +
                        "enabled color. Dashes or purple mean there is no complete offer assessment " +
                        "yet."
                ),
                HelpEntry(
                    "Request help",
                    "Support: support@helpdesk.example. Include the app version, phone " +
                        "model and Android version, steps, expected result and displayed " +
                        "message. For payment, include only the order ID and status. For " +
                        "reading, include diagnostics. Do not send passwords, codes, full " +
                        "card details or passenger documents."
                )
            )
        )
    )
}
